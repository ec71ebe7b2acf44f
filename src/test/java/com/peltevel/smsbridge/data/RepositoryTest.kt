/*
 * Tests MessageRepository on a fresh app under Robolectric. Each test stores SMS bodies through
 * repo.store, which parses them into TransactionEntity rows. The tests then check the parsed
 * fields, the search filters, the totals over a date window, the categorisation rules and the
 * queue of category updates. Expected times are built by the at helper in the parser's Nairobi
 * zone, so they line up with what the parser produces. Bodies with no date in their text are
 * expected to take the fixed received instant instead.
 */
package com.peltevel.smsbridge.data

import com.peltevel.smsbridge.TestSupport
import com.peltevel.smsbridge.parse.MpesaParser
import com.peltevel.smsbridge.parse.TxnType
import java.time.LocalDateTime
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    /**
     * Reassigned before every test from TestSupport.freshApp(), so no test sees rows that another
     * test stored.
     */
    private lateinit var repo: MessageRepository

    @Before fun setUp() { repo = TestSupport.freshApp().repository }

    /**
     * Gives the epoch millis of a wall-clock time in MpesaParser.NAIROBI. For example, at(2024, 4,
     * 3, 19, 5) is the value the paybill's "3/4/24 at 7:05 PM" must parse to, which shows that
     * dates are read day first.
     */
    private fun at(y: Int, mo: Int, d: Int, h: Int, mi: Int) =
        LocalDateTime.of(y, mo, d, h, mi).atZone(MpesaParser.NAIROBI).toInstant().toEpochMilli()

    /**
     * Receipt instant for every store call; messages whose text has no date are expected to use it
     * as occurredAt.
     */
    private val received = at(2024, 5, 1, 8, 0)

    /**
     * The !! fails the test if the repository returns null, which the repository does for a repeat
     * of an already stored sender, body and time (see bankMessagesUnparsedAndDuplicates). So this
     * helper suits only first-time bodies.
     */
    private fun store(body: String, sender: String = "MPESA") = runBlocking { repo.store(sender, body, received)!! }

    /**
     * The t!! turns a missing transaction into an immediate failure. The six fields are then
     * compared as one list, so a mismatch prints every expected and actual value side by side.
     */
    private fun check(
        t: TransactionEntity?, type: TxnType, amount: Long, fee: Long, party: String?, balance: Long?, at: Long,
    ) {
        t!!
        assertEquals(listOf(type, amount, fee, party, balance, at), listOf(t.type, t.amountCents, t.feeCents, t.counterparty, t.balanceAfterCents, t.occurredAt))
    }

    /**
     * Amounts are in cents: Ksh1,500.00 is expected as 150000, and the fee Ksh23.00 as 2300.
     */
    @Test fun everyMpesaShape() {
        // The borrow text has no date and no balance, so occurredAt falls back to received and the
        // balance is null. The 5.00 interest is stored as the fee, and the outstanding 505.00 goes
        // into the note.
        val borrow = store("QFA1B2C3D4 Confirmed. Fuliza M-PESA amount is Ksh 500.00. Interest charged Ksh 5.00. Total Fuliza M-PESA outstanding amount is Ksh 505.00 due on 10/05/24.").transaction
        check(borrow, TxnType.FULIZA, 50000, 500, "Fuliza M-PESA", null, received)
        assertEquals("borrow; outstanding 505.00", borrow!!.note)
        val repay = store("QFB2C3D4E5 Confirmed. Ksh 200.00 from your M-PESA has been used to fully pay your outstanding Fuliza M-PESA.").transaction
        check(repay, TxnType.FULIZA, 20000, 0, "Fuliza M-PESA", null, received)
        assertEquals("fully repaid", repay!!.note)
        // The "for account 54321" part becomes the note, and the counterparty stops before it.
        val paybill = store("QPB3D4E5F6 Confirmed. Ksh1,500.00 sent to KPLC PREPAID for account 54321 on 3/4/24 at 7:05 PM New M-PESA balance is Ksh2,340.50. Transaction cost, Ksh23.00.").transaction
        check(paybill, TxnType.PAYBILL, 150000, 2300, "KPLC PREPAID", 234050, at(2024, 4, 3, 19, 5))
        assertEquals("account 54321", paybill!!.note)
        check(store("QTL4E5F6G7 Confirmed. Ksh350.00 paid to MAMA MBOGA STORES. on 12/4/24 at 12:30 PM.New M-PESA balance is Ksh1,990.50. Transaction cost, Ksh0.00.").transaction,
            TxnType.TILL, 35000, 0, "MAMA MBOGA STORES", 199050, at(2024, 4, 12, 12, 30))
        // 12:05 AM must map to hour 0, and the phone number after the name is dropped from the
        // counterparty.
        check(store("QSN5F6G7H8 Confirmed. Ksh1,000.00 sent to JANE WANJIRU 0722000111 on 15/4/24 at 12:05 AM. New M-PESA balance is Ksh990.50. Transaction cost, Ksh13.00.").transaction,
            TxnType.SENT, 100000, 1300, "JANE WANJIRU", 99050, at(2024, 4, 15, 0, 5))
        check(store("QRC6G7H8I9 Confirmed.You have received Ksh2,500.00 from PETER OTIENO 0733222111 on 16/4/24 at 9:15 AM New M-PESA balance is Ksh3,490.50.").transaction,
            TxnType.RECEIVED, 250000, 0, "PETER OTIENO", 349050, at(2024, 4, 16, 9, 15))
        // Here the date comes before the Withdraw wording, and the agent number stays part of the
        // counterparty.
        check(store("QWD7H8I9J0 Confirmed.on 17/4/24 at 3:40 PMWithdraw Ksh2,000.00 from 123456 - CITY AGENT SHOP New M-PESA balance is Ksh1,462.50. Transaction cost, Ksh28.00.").transaction,
            TxnType.WITHDRAW, 200000, 2800, "123456 - CITY AGENT SHOP", 146250, at(2024, 4, 17, 15, 40))
        check(store("QDP8I9J0K1 Confirmed. On 18/4/24 at 10:00 AM Give Ksh3,000.00 cash to SUPER AGENT LTD New M-PESA balance is Ksh4,462.50.").transaction,
            TxnType.DEPOSIT, 300000, 0, "SUPER AGENT LTD", 446250, at(2024, 4, 18, 10, 0))
        // Airtime with no recipient gets the fixed counterparty "Safaricom airtime".
        check(store("QAT9J0K1L2 Confirmed. You bought Ksh50.00 of airtime on 19/4/24 at 8:00 PM. New M-PESA balance is Ksh4,412.50. Transaction cost, Ksh0.00.").transaction,
            TxnType.AIRTIME, 5000, 0, "Safaricom airtime", 441250, at(2024, 4, 19, 20, 0))
        // With a recipient number the counterparty becomes "Airtime for <number>", and the
        // lower-case "confirmed" is still accepted.
        check(store("QAU0K1L2M3 confirmed. You bought Ksh100.00 of airtime for 254711222333 on 20/4/24 at 6:45 AM. New M-PESA balance is Ksh4,312.50.").transaction,
            TxnType.AIRTIME, 10000, 0, "Airtime for 254711222333", 431250, at(2024, 4, 20, 6, 45))
    }

    @Test fun bankMessagesUnparsedAndDuplicates() {
        // Bank texts from other senders use a four-digit year, KES and, in the KCB case, a 24-hour
        // time (18:30).
        check(store("Your account 0123XXXX was debited KES 4,500.00 on 21/04/2024 at 2:20 PM to NAIVAS SUPERMARKET. Ref ABC123. Avail bal KES 10,250.75", "EQUITY").transaction,
            TxnType.BANK_DEBIT, 450000, 0, "NAIVAS SUPERMARKET", 1025075, at(2024, 4, 21, 14, 20))
        check(store("Dear customer, KES 20,000.00 has been credited to your account on 22/04/2024 18:30 from ACME LTD. Bal: KES 30,250.75", "KCB").transaction,
            TxnType.BANK_CREDIT, 2000000, 0, "ACME LTD", 3025075, at(2024, 4, 22, 18, 30))
        val unparsed = store("Dear customer, your M-PESA statement is ready.")
        assertNull(unparsed.transaction)
        runBlocking {
            // The same sender, body and time a second time returns null. The total of three rows
            // below shows that the repeat added nothing.
            assertNull(repo.store("MPESA", "Dear customer, your M-PESA statement is ready.", received))
            assertEquals(1, repo.search(null, MessageRepository.Filter.UNPARSED).first().size)
            assertEquals(3, repo.search(null, MessageRepository.Filter.ALL).first().size)
        }
    }

    @Test fun searchFiltersAndTotals() = runBlocking {
        store("QSN5F6G7H8 Confirmed. Ksh1,000.00 sent to JANE WANJIRU 0722000111 on 15/4/24 at 10:05 AM. New M-PESA balance is Ksh990.50.")
        val till = store("QTL4E5F6G7 Confirmed. Ksh350.00 paid to MAMA MBOGA STORES. on 12/4/24 at 12:30 PM.New M-PESA balance is Ksh1,990.50.")
        store("QRC6G7H8I9 Confirmed.You have received Ksh2,500.00 from PETER OTIENO 0733222111 on 16/4/24 at 9:15 AM New M-PESA balance is Ksh3,490.50.")
        // A partial Fuliza repayment with no date, so it sorts by its received time of 1 May.
        store("QFB2C3D4E5 Confirmed. Ksh 200.00 from your M-PESA has been used to partially pay your outstanding Fuliza M-PESA.")
        // A body with no transaction; codes() shows such rows as "-".
        store("Hello from MPESA")
        repo.categorise(till.transaction!!.id, "Food", "greens")

        // Maps each result row to its transaction code, or "-" for a message without a
        // transaction.
        fun codes(q: String?, f: MessageRepository.Filter) = runBlocking {
            repo.search(q, f).first().map { it.transaction?.mpesaCode ?: "-" }
        }
        // Newest first, by the transaction's date or else the message's.
        assertEquals(listOf("-", "QFB2C3D4E5", "QRC6G7H8I9", "QSN5F6G7H8", "QTL4E5F6G7"), codes(null, MessageRepository.Filter.ALL))
        // The search text also matches the note set through categorise.
        assertEquals(listOf("QTL4E5F6G7"), codes("greens", MessageRepository.Filter.ALL))
        // Matching is case-insensitive: "wanjiru" finds "JANE WANJIRU".
        assertEquals(listOf("QSN5F6G7H8"), codes("wanjiru", MessageRepository.Filter.ALL))
        // SPENDING is expected to hold only the sent and till payments, not the received money or
        // the Fuliza repayment.
        assertEquals(listOf("QSN5F6G7H8", "QTL4E5F6G7"), codes(null, MessageRepository.Filter.SPENDING))
        assertEquals(listOf("QRC6G7H8I9"), codes(null, MessageRepository.Filter.INCOME))
        // Compared as a set, so only membership is checked: every transaction except the
        // categorised till one, and not the unparsed message.
        assertEquals(setOf("QRC6G7H8I9", "QSN5F6G7H8", "QFB2C3D4E5"), codes(null, MessageRepository.Filter.UNCATEGORISED).toSet())
        assertEquals(listOf("-"), codes(null, MessageRepository.Filter.UNPARSED))

        val april = at(2024, 4, 1, 0, 0) to at(2024, 5, 1, 0, 0)
        // 1,000.00 sent plus 350.00 at the till gives 135000 cents in the window from 1 April up
        // to 1 May.
        assertEquals(135000L, repo.sumSpending(april.first, april.second).first())
        assertEquals(250000L, repo.sumIncome(april.first, april.second).first())
        // Only the payment made on 15 April at 10:05 falls in this one-day window.
        assertEquals(1, repo.countBetween(at(2024, 4, 15, 0, 0), at(2024, 4, 16, 0, 0)).first())
        // One row per category with its total and count; the uncategorised sent payment is grouped
        // under null.
        assertEquals(listOf(CategoryTotal(null, 100000, 1), CategoryTotal("Food", 35000, 1)), repo.spendingByCategory(april.first, april.second).first())
        // Only the uncategorised spending row is expected here; received money and the Fuliza
        // repayment are left out even though they have no category.
        assertEquals(listOf("QSN5F6G7H8"), repo.needsCategory().first().map { it.mpesaCode })
        assertEquals(listOf("Food"), repo.knownCategories().first())
    }

    /**
     * Shows that a rule applies at ingest and when rules are run, but never replaces a category
     * set by hand, and that a blank category counts as none.
     */
    @Test fun rulesNeverOverrideManualCategory() = runBlocking {
        // The rule exists before the till message arrives, so store applies it at once.
        repo.saveRule(RuleEntity(pattern = "mama mboga", category = "Groceries"))
        val onIngest = store("QTL4E5F6G7 Confirmed. Ksh350.00 paid to MAMA MBOGA STORES. on 12/4/24 at 12:30 PM.").transaction!!
        assertEquals("Groceries", onIngest.category)
        val sent = store("QSN5F6G7H8 Confirmed. Ksh1,000.00 sent to JANE WANJIRU on 15/4/24 at 10:05 AM.").transaction!!
        val other = store("QSN5F6G7H9 Confirmed. Ksh300.00 sent to JANE WANJIRU on 16/4/24 at 10:05 AM.").transaction!!
        repo.categorise(sent.id, "Family", null)
        // A blank " " category with a note leaves the row uncategorised, so the rules can still
        // fill it.
        repo.categorise(other.id, " ", "note only")
        repo.saveRule(RuleEntity(pattern = "wanjiru", category = "Gifts", priority = 1))
        // The count is 1 because only the blank-category row changes. The Family row is manual,
        // and the till row already has Groceries.
        assertEquals(1, repo.applyRules())
        assertEquals("Family", repo.transactionByCode("QSN5F6G7H8")!!.category)
        assertEquals("Gifts", repo.transactionByCode("QSN5F6G7H9")!!.category)
        // Reparsing keeps the categories and notes already set on the rows.
        repo.reparseAll()
        assertEquals("Family", repo.transactionByCode("QSN5F6G7H8")!!.category)
        assertEquals("Gifts" to "note only", repo.transactionByCode("QSN5F6G7H9")!!.let { it.category to it.note })
        val third = store("QSN5F6G7J1 Confirmed. Ksh300.00 sent to JANE WANJIRU on 17/4/24 at 10:05 AM.").transaction!!
        assertEquals("Gifts", third.category)
        // The rules list puts the priority-1 Gifts rule first, so deleting that entry leaves only
        // Groceries.
        repo.deleteRule(repo.rules().first().first().id)
        assertEquals(listOf("Groceries"), repo.rules().first().map { it.category })
    }

    @Test fun categoryUpdatesQueueOnlyWhileSyncIsOn() = runBlocking {
        val t = store("QSN5F6G7H8 Confirmed. Ksh1,000.00 sent to JANE WANJIRU on 15/4/24 at 10:05 AM.").transaction!!
        repo.categorise(t.id, "Family", null)
        // An unknown code returns false.
        assertEquals(false, repo.categoriseByCode("QXX0000001", "Rent", null))
        // Nothing is queued while no webhook URL or token is set.
        assertEquals(0, repo.countUpdatesByStatus(MessageStatus.PENDING))
        TestSupport.app.settings.setWebhookUrl("http://localhost/ingest")
        TestSupport.app.settings.setToken("secret")
        // Once sync is configured, a known code returns true, and only the note changes when the
        // category is null.
        assertEquals(true, repo.categoriseByCode("QSN5F6G7H8", null, "for mum"))
        // An unknown code still returns false, yet below it is expected in the queue as well.
        assertEquals(false, repo.categoriseByCode("QXX0000001", "Rent", null))
        val queued = repo.pendingUpdates().associateBy { it.mpesaCode }
        assertEquals(setOf("QSN5F6G7H8", "QXX0000001"), queued.keys)
        assertEquals("for mum", queued["QSN5F6G7H8"]!!.note)
        // The null category in the queued update left the stored Family category unchanged.
        assertEquals("Family", repo.transactionByCode("QSN5F6G7H8")!!.category)
    }
}
