/*
 * Turns the text of a transaction SMS into a ParsedTransaction, or null when the text is not
 * recognised. parse collapses whitespace, then sends sender MPESA to the M-Pesa path and every
 * other sender to the bank path. The M-Pesa path needs a leading transaction code, reads date,
 * cost and balance once, then tries a fixed order of message shapes and returns on the first
 * match. The bank path needs a currency amount and exactly one kind of debit or credit wording.
 * Money is kept as Long cents, and dates become epoch millis in Nairobi time.
 */
package com.peltevel.smsbridge.parse

import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Locale

/**
 * Parses M-Pesa and bank transaction SMS messages:
 *   - transaction code + confirmed (CODE)
 *   - date/time with 12-hour clock conversion + 2-digit-year rule (DATE_TIME)
 *   - new balance, transaction cost (amountAfter)
 *   - the M-Pesa transaction shapes (Fuliza/paybill/till/send/receive/withdraw/deposit/airtime)
 *   - debit/credit bank SMS
 */
object MpesaParser {
    /**
     * Every date is resolved in this zone, so the same SMS gives the same epoch millis whatever
     * the device's own zone is.
     */
    val NAIROBI: ZoneId = ZoneId.of("Africa/Nairobi")

    /**
     * Regex fragment appended after a prefix: an optional "Ksh" or "Ksh." with an optional space,
     * then digits with commas and up to two decimals, captured as group 1.
     */
    private const val AMOUNT = """\s*(?:Ksh\.?\s?)?([\d,]+(?:\.\d{1,2})?)"""

    fun parseCents(raw: String): Long {
        // Commas are thousands separators and are stripped before parsing.
        val parts = raw.replace(",", "").split('.')
        // -1 marks text that has no usable whole part.
        val whole = parts[0].toLongOrNull() ?: return -1
        // The fraction is padded or cut to two digits, so "1,234.5" gives 1234 * 100 + 50 =
        // 123450. With no fraction it adds 0.
        val frac = parts.getOrNull(1)?.padEnd(2, '0')?.take(2)?.toLongOrNull() ?: 0L
        return whole * 100 + frac
    }

    // Returns epoch millis in Nairobi time, or null when no date is found.
    fun parseMpesaDate(body: String): Long? {
        val m = DATE_TIME.find(body) ?: return null
        val (dd, mm, yyRaw, hh, mi) = m.destructured
        // Two-digit years are read as 20xx, so "5/3/24 at 1:05 PM" gives day 5, month 3, year
        // 2024.
        val year = if (yyRaw.toInt() < 100) yyRaw.toInt() + 2000 else yyRaw.toInt()
        var hour = hh.toInt()
        val ap = m.groupValues[6].uppercase()
        // Converts the 12-hour clock: 1 PM becomes 13, 12 PM stays 12, and 12 AM becomes 0 on the
        // next line.
        if (ap == "PM" && hour < 12) hour += 12
        if (ap == "AM" && hour == 12) hour = 0
        // LocalDateTime.of throws for values such as month 13 or day 31 in April. That case yields
        // null, and the caller then falls back to receivedAt.
        return try {
            LocalDateTime.of(year, mm.toInt(), dd.toInt(), hour, mi.toInt())
                .atZone(NAIROBI).toInstant().toEpochMilli()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The prefix is regex text, not a literal, so callers can pass patterns such as ",?". Matching
     * ignores case.
     */
    private fun amountAfter(body: String, prefix: String): Long? =
        Regex("$prefix$AMOUNT", RegexOption.IGNORE_CASE).find(body)?.let { parseCents(it.groupValues[1]) }

    private val PHONE_TAIL = Regex("""\s*(?:\+?254|0)\d{9}\s*$""")
    private val WS = Regex("""\s+""")
    private fun clean(s: String?): String? {
        if (s == null) return null
        // Drops a trailing phone number (+254, 254 or 0 followed by nine digits), then trailing
        // dots and spaces, then collapses inner whitespace. A name that ends up empty becomes
        // null.
        val name = WS.replace(PHONE_TAIL.replace(s, "").trimEnd('.', ' '), " ").trim()
        return name.ifEmpty { null }
    }

    // Entry point: routes the MPESA sender to the M-Pesa parser; anything
    // else (bank SMS) to the bank parser.
    fun isMpesaSender(sender: String): Boolean = sender.trim().equals("MPESA", true)

    fun parse(sender: String, body: String, receivedAt: Long): ParsedTransaction? {
        // Collapsing newlines and runs of spaces first lets the shape regexes match multi-line
        // bodies using single spaces.
        val text = WS.replace(body, " ").trim()
        return if (isMpesaSender(sender)) parseMpesa(text, receivedAt) else parseBank(sender, text, receivedAt)
    }

    // --- M-Pesa shapes ---
    fun parseMpesa(text: String, receivedAt: Long): ParsedTransaction? {
        // Without a ten-character code followed by "confirmed" at the start, the message is
        // rejected even if a shape below would match.
        val m = CODE.find(text) ?: return null
        val code = m.groupValues[1].uppercase()
        val txnAt = parseMpesaDate(text) ?: receivedAt
        val cost = amountAfter(text, "Transaction cost,?") ?: 0L
        val balance = amountAfter(text, "New M-PESA balance is")

        // Fuliza borrow: the interest charged is recorded as the cost.
        Regex("""Fuliza M-PESA amount is Ksh\.?\s?([\d,]+(?:\.\d{1,2})?)\.? Interest charged Ksh\.?\s?([\d,]+(?:\.\d{1,2})?)""", RegexOption.IGNORE_CASE).find(text)?.let {
            val outstanding = amountAfter(text, "outstanding amount is")
            val tag = if (outstanding != null) "borrow; outstanding ${formatCents(outstanding)}" else "borrow"
            return mpesaTransaction(code, cost, balance, txnAt, TxnType.FULIZA, parseCents(it.groupValues[1]), "Fuliza M-PESA", tag, parseCents(it.groupValues[2]))
        }
        // Fuliza repayment: the amount is the repaid lump.
        Regex("""Ksh\.?\s?([\d,]+(?:\.\d{1,2})?) from your M-PESA has been used to (fully|partially) pay""", RegexOption.IGNORE_CASE).find(text)?.let {
            return mpesaTransaction(code, cost, balance, txnAt, TxnType.FULIZA, parseCents(it.groupValues[1]), "Fuliza M-PESA", it.groupValues[2].lowercase() + " repaid")
        }
        // Must run before the plain "sent to" shape, which would also match and capture "X for
        // account Y" as the name.
        Regex("""Ksh\.?\s?([\d,]+(?:\.\d{1,2})?) sent to (.+?) for account (\S+?)\.? on """, RegexOption.IGNORE_CASE).find(text)?.let {
            return mpesaTransaction(code, cost, balance, txnAt, TxnType.PAYBILL, parseCents(it.groupValues[1]), clean(it.groupValues[2]), "account ${it.groupValues[3]}")
        }
        Regex("""Ksh\.?\s?([\d,]+(?:\.\d{1,2})?) paid to (.+?)\.? on """, RegexOption.IGNORE_CASE).find(text)?.let {
            return mpesaTransaction(code, cost, balance, txnAt, TxnType.TILL, parseCents(it.groupValues[1]), clean(it.groupValues[2]))
        }
        Regex("""Ksh\.?\s?([\d,]+(?:\.\d{1,2})?) sent to (.+?)\.? on """, RegexOption.IGNORE_CASE).find(text)?.let {
            return mpesaTransaction(code, cost, balance, txnAt, TxnType.SENT, parseCents(it.groupValues[1]), clean(it.groupValues[2]))
        }
        Regex("""received Ksh\.?\s?([\d,]+(?:\.\d{1,2})?) from (.+?) on """, RegexOption.IGNORE_CASE).find(text)?.let {
            return mpesaTransaction(code, cost, balance, txnAt, TxnType.RECEIVED, parseCents(it.groupValues[1]), clean(it.groupValues[2]))
        }
        // Withdraw and deposit messages take the name up to the balance or cost sentence, or up to
        // the end of the text.
        Regex("""Withdraw Ksh\.?\s?([\d,]+(?:\.\d{1,2})?) from (.+?)(?: New M-PESA| Transaction|${'$'})""", RegexOption.IGNORE_CASE).find(text)?.let {
            return mpesaTransaction(code, cost, balance, txnAt, TxnType.WITHDRAW, parseCents(it.groupValues[1]), clean(it.groupValues[2]))
        }
        Regex("""Give Ksh\.?\s?([\d,]+(?:\.\d{1,2})?) cash to (.+?)(?: New M-PESA| Transaction|${'$'})""", RegexOption.IGNORE_CASE).find(text)?.let {
            return mpesaTransaction(code, cost, balance, txnAt, TxnType.DEPOSIT, parseCents(it.groupValues[1]), clean(it.groupValues[2]))
        }
        Regex("""bought Ksh\.?\s?([\d,]+(?:\.\d{1,2})?) of airtime(?: for (\+?\d+))?""", RegexOption.IGNORE_CASE).find(text)?.let {
            // The target is an empty string when the optional " for <number>" part is absent.
            val target = it.groupValues[2]
            return mpesaTransaction(code, cost, balance, txnAt, TxnType.AIRTIME, parseCents(it.groupValues[1]), if (target.isNotEmpty()) "Airtime for $target" else "Safaricom airtime")
        }
        // A coded message that fits none of the shapes gives no transaction.
        return null
    }

    /**
     * The source is always "mpesa". A non-null altCost overrides cost.
     */
    private fun mpesaTransaction(
        code: String, cost: Long, balance: Long?, txnAt: Long, type: TxnType,
        amount: Long, counterparty: String?, note: String? = null, altCost: Long? = null,
    ) = ParsedTransaction("mpesa", code, type, amount, altCost ?: cost, counterparty, balance, txnAt, note)

    // --- Bank SMS ---
    private val BANK_AMOUNT = Regex("""(?:KES|Ksh)\.?\s?([\d,]+(?:\.\d{1,2})?)""", RegexOption.IGNORE_CASE)
    /**
     * Skips non-digit text lazily after a balance keyword, then takes the first number, with or
     * without a currency word.
     */
    private val BANK_BALANCE = Regex("""(?:Bal(?:ance)?|Available balance|Avail\.? bal)[^\d]*?(?:KES|Ksh)?\.?\s?([\d,]+(?:\.\d{1,2})?)""", RegexOption.IGNORE_CASE)
    private val BANK_DATE = Regex("""\b(\d{1,2})[/-](\d{1,2})[/-](\d{2,4})(?:,?\s+(?:at\s+)?(\d{1,2}):(\d{2})\s*(AM|PM)?)?""", RegexOption.IGNORE_CASE)
    private val DEBIT_WORDS = Regex("""\b(debited|withdrawn|withdrawal|purchase|paid|payment|sent|transfer(?:red)? to|spent)\b""", RegexOption.IGNORE_CASE)
    private val CREDIT_WORDS = Regex("""\b(credited|received|deposit(?:ed)?|transfer(?:red)? from|salary)\b""", RegexOption.IGNORE_CASE)
    /**
     * This regex does not ignore case, so a name must start with an uppercase letter or a digit.
     * It ends at a keyword, a period or comma, or the end of the text.
     */
    private val BANK_COUNTERPARTY = Regex("""\b(?:to|from|at)\s+([A-Z0-9][A-Z0-9 .&'()\-/]*?)(?=\s+(?:on|Ref|REF|ref|Bal|Avail|Available|Txn|Trans)\b|[.,]|${'$'})""")

    /**
     * Reads day/month/year. When no time is given the time is midnight, and when no date is found
     * or the date is invalid the result is receivedAt.
     */
    fun parseBankDate(text: String, receivedAt: Long): Long {
        val m = BANK_DATE.find(text) ?: return receivedAt
        val yyRaw = m.groupValues[3].toInt()
        val year = if (yyRaw < 100) yyRaw + 2000 else yyRaw
        val hh = m.groupValues[4].toIntOrNull() ?: 0
        val mi = m.groupValues[5].toIntOrNull() ?: 0
        val ap = m.groupValues[6].uppercase()
        var hh24 = hh
        if (ap == "PM" && hh < 12) hh24 += 12
        if (ap == "AM" && hh24 == 12) hh24 = 0
        try {
            return LocalDateTime.of(year, m.groupValues[2].toInt(), m.groupValues[1].toInt(), hh24, mi)
                .atZone(NAIROBI).toInstant().toEpochMilli()
        } catch (_: Exception) {
            return receivedAt
        }
    }

    fun parseBank(sender: String, text: String, receivedAt: Long): ParsedTransaction? {
        // This guarantees a match, so the repeated find with !! below cannot fail.
        BANK_AMOUNT.find(text) ?: return null
        val isDebit = DEBIT_WORDS.containsMatchIn(text)
        val isCredit = CREDIT_WORDS.containsMatchIn(text)
        // Rejects texts whose wording is both debit and credit, and texts that have neither.
        if (isDebit == isCredit) return null
        // The normalised sender name becomes the source. Bank transactions have no code and a cost
        // of 0.
        val key = sender.trim().lowercase()
        val type = if (isDebit) TxnType.BANK_DEBIT else TxnType.BANK_CREDIT
        val amount = parseCents(BANK_AMOUNT.find(text)!!.groupValues[1])
        val cp = BANK_COUNTERPARTY.find(text)?.groupValues?.get(1)
        val bal = BANK_BALANCE.find(text)?.groupValues?.get(1)?.let { parseCents(it) }
        return ParsedTransaction(key, null, type, amount, 0L, clean(cp), bal, parseBankDate(text, receivedAt), null)
    }

    /**
     * Splits cents into whole and two-digit parts, so 123450 gives "1234.50".
     */
    fun formatCents(cents: Long): String = "%d.%02d".format(cents / 100, cents % 100)

    private val DATE_TIME = Regex("""(\d{1,2})/(\d{1,2})/(\d{2,4}) at (\d{1,2}):(\d{2}) ?(AM|PM)""", RegexOption.IGNORE_CASE)
    /**
     * Anchored at the start of the text, which parse has already trimmed. The code is uppercased
     * when used.
     */
    private val CODE = Regex("""^\s*([A-Z0-9]{10})\s+confirmed\b""", RegexOption.IGNORE_CASE)
}
