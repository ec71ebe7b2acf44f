/*
 * Seeds the repository directly, launches MainActivity through the package's launch intent, and
 * drives the Compose UI through an empty compose rule. Nodes are found by their visible text, and
 * the helpers wait up to 10 seconds for text to appear or disappear. Each test checks both the
 * screen and the repository or settings behind it. The areas covered are the home summary,
 * transaction search and filters, a manual transaction on an unparsed message, the rules screen,
 * CSV export through the share chooser, and the settings form with clear-data.
 */
package com.peltevel.smsbridge.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import com.peltevel.smsbridge.SmsBridgeApp
import com.peltevel.smsbridge.TestSupport
import com.peltevel.smsbridge.data.MessageRepository
import com.peltevel.smsbridge.parse.TxnType
import com.peltevel.smsbridge.settings.AppSettings
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class AppUiTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app: SmsBridgeApp get() = ApplicationProvider.getApplicationContext()
    private val repo get() = app.repository
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * Uses the same d/M/yy form as the M-PESA texts, so messages built by sent() fall on today and
     * count towards the home summary.
     */
    private val today = LocalDate.now().format(DateTimeFormatter.ofPattern("d/M/yy"))
    private val unparsed = "Your M-PESA statement is ready. Thank you"

    private fun sent(code: String, amount: String, to: String) =
        "$code Confirmed. Ksh$amount sent to $to on $today at 2:15 PM. New M-PESA balance is Ksh3,400.00. Transaction cost, Ksh13.00."

    @Before fun setUp() { TestSupport.freshApp() }

    @After fun tearDown() {
        scenario?.close()
        // The default ViewModel factory is a singleton that keeps the first test's application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    private fun launch(vararg bodies: String): List<Long> {
        // Each body is received one millisecond before the previous one, so the first body is the
        // newest. The !! fails on a duplicate body. The returned message ids follow the order of
        // the bodies.
        val ids = runBlocking { bodies.mapIndexed { i, b -> repo.store("MPESA", b, System.currentTimeMillis() - i)!!.message.id } }
        // Started as the launcher starts it: the manifest's MAIN/LAUNCHER activity.
        scenario = ActivityScenario.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        return ids
    }

    private fun count(text: String, substring: Boolean = false) =
        rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().size
    private fun waitText(text: String, substring: Boolean = false) = rule.waitUntil(10_000) { count(text, substring) > 0 }
    /**
     * Always matches substrings, so the wait ends only when no node contains the text at all.
     */
    private fun waitGone(text: String) = rule.waitUntil(10_000) { count(text, true) == 0 }
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun type(label: String, value: String) = rule.onNodeWithText(label).performTextInput(value)
    /**
     * Restricted to clickable nodes, because onNode fails whenever more than one node matches the
     * text.
     */
    private fun tab(label: String) = rule.onNode(hasText(label) and hasClickAction()).performClick()

    @Test fun homeShowsTodayAndPermissions() {
        // The app starts WorkManager itself, as on a device, from SmsBridgeApp's configuration.
        WorkManagerImpl.setDelegate(null)
        launch(sent("QAB1CD2EF3", "1,250.00", "JOHN DOE 0712345678"))
        // Counts only today's transactions, which is why sent() dates its messages today.
        waitText("1 transaction")
        // The amount can appear on more than one node, so the first match is taken.
        rule.onAllNodesWithText("1,250.00").onFirst().assertExists()
        click("Needs attention")
        waitText("Battery optimisation")
        rule.onNodeWithText("SMS").assertExists()
    }

    @Test fun transactionsSearchFilterAndCategorise() {
        launch(sent("QAB1CD2EF3", "1,250.00", "JOHN DOE 0712345678"), sent("QAB1CD2EF4", "300.00", "MARY ANN 0722000000"), unparsed)
        tab("Transactions")
        waitText("MARY ANN")
        // The search box is picked as the only node on the screen that accepts text.
        rule.onNode(hasSetTextAction()).performTextInput("MARY")
        waitGone("JOHN DOE")
        rule.onNodeWithText("MARY ANN").assertExists()
        rule.onNode(hasSetTextAction()).performTextClearance()
        click("Unparsed")
        waitGone("MARY ANN")
        // The Unparsed filter lists the statement message under its sender, MPESA.
        rule.onNodeWithText("MPESA").assertExists()
        click("All")
        waitText("JOHN DOE")
        click("JOHN DOE")
        waitText("Save")
        type("Category", "Food")
        type("Note", "lunch")
        // The checkbox label names the counterparty of the open transaction.
        click("Also create a rule for JOHN DOE")
        click("Save")
        waitText("Food")
        // The rule is saved asynchronously after Save, so the test waits for it before reading.
        rule.waitUntil(10_000) { runBlocking { repo.rules().first().isNotEmpty() } }
        runBlocking {
            val t = repo.transactionByCode("QAB1CD2EF3")!!
            assertEquals("Food", t.category)
            assertEquals("lunch", t.note)
            assertEquals("Food", repo.rules().first().single().category)
        }
    }

    @Test fun unparsedMessageGetsManualTransaction() {
        launch(unparsed)
        tab("Transactions")
        waitText("MPESA")
        click("MPESA")
        waitText("Create transaction")
        type("Amount (KES)", "500")
        type("Counterparty", "SHOP")
        click("Create transaction")
        waitText("SHOP")
        // Shown with a minus sign, as money going out.
        rule.onNodeWithText("-500.00").assertExists()
    }

    @Test fun rulesAddApplyDelete() {
        // Keeps the id of the only stored message for createManual below.
        val (id) = launch(unparsed)
        tab("Settings")
        click("Rules")
        waitText("New rule")
        type("Pattern", "(")
        type("Category", "Family")
        // An unbalanced "(" leaves Add disabled; a plain word enables it.
        rule.onNodeWithText("Add").assertIsNotEnabled()
        rule.onNodeWithText("Pattern").performTextClearance()
        type("Pattern", "JOHN")
        rule.onNodeWithText("Add").assertIsEnabled().performClick()
        // New rules are shown with order 100.
        waitText("Order 100")
        waitText("Last run categorised 0")
        // A transaction that arrives without a category: Apply runs the rules over it.
        runBlocking { repo.createManual(id, TxnType.SENT, 10_000, "JOHN DOE", null, System.currentTimeMillis()) }
        click("Apply")
        waitText("Last run categorised 1")
        runBlocking { assertEquals("Family", repo.search("JOHN", MessageRepository.Filter.ALL).first().single().transaction?.category) }
        rule.onNodeWithContentDescription("Delete rule").performClick()
        waitText("No rules yet")
        runBlocking { assertTrue(repo.rules().first().isEmpty()) }
    }

    @Test fun settingsExportAndClear() {
        launch(sent("QAB1CD2EF3", "1,250.00", "JOHN DOE 0712345678"))
        tab("Transactions")
        waitText("JOHN DOE")
        rule.onNodeWithContentDescription("Export CSV").performClick()
        var chooser: Intent? = null
        // nextStartedActivity consumes the intent it returns, so each poll stores the result
        // before testing it.
        rule.waitUntil(10_000) { chooser = shadowOf(app).nextStartedActivity; chooser != null }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        @Suppress("DEPRECATION")
        val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        val csv = app.contentResolver.openInputStream(uri)!!.bufferedReader().readText()
        assertTrue(csv.startsWith("date,time,sender,"))
        assertTrue(csv.contains("QAB1CD2EF3") && csv.contains("JOHN DOE"))
        // The header plus one row for the only stored message.
        assertEquals(2, csv.trim().lines().size)

        tab("Settings")
        click("Set up")
        type("Webhook URL", "https://example.invalid/hook")
        type("Token", "s3cret")
        // Cleared first because the field is already filled in.
        rule.onNodeWithText("Allowed senders").performTextClearance()
        type("Allowed senders", "MPESA, EQUITY")
        listOf("Food", "Fuel", "Rent", "Fun").forEachIndexed { i, c ->
            rule.onNodeWithText("Quick ${i + 1}").performTextClearance()
            type("Quick ${i + 1}", c)
        }
        click("Save")
        // A newly created AppSettings reads the stored values, which shows that Save persisted
        // them.
        val s = AppSettings.create(app).current
        assertEquals("https://example.invalid/hook", s.webhookUrl)
        assertEquals("s3cret", s.token)
        // The comma-separated entry is split and trimmed into two senders.
        assertEquals(listOf("MPESA", "EQUITY"), s.allowedSenders)
        assertEquals(listOf("Food", "Fuel", "Rent", "Fun"), s.quickCategories)

        click("Clear local data")
        waitText("Clear local data?")
        click("Clear")
        tab("Transactions")
        // After clearing, the transaction list is empty.
        waitText("No transactions")
        rule.onNodeWithText("JOHN DOE").assertDoesNotExist()
    }
}
