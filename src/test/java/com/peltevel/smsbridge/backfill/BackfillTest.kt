package com.peltevel.smsbridge.backfill

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.Telephony
import com.peltevel.smsbridge.TestSupport
import com.peltevel.smsbridge.data.MessageRepository
import com.peltevel.smsbridge.ui.BackfillState
import com.peltevel.smsbridge.ui.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The host's SMS inbox, as the Telephony provider serves it under the authority "sms". */
class InboxProvider : ContentProvider() {
    val rows = mutableListOf<Triple<String, String, Long>>()
    var failure: RuntimeException? = null

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        failure?.let { throw it }
        val since = args!![0].toLong()
        val columns = projection ?: arrayOf(Telephony.Sms._ID)
        return MatrixCursor(columns).apply {
            rows.filter { it.third >= since }.sortedBy { it.third }.forEachIndexed { i, (address, body, date) ->
                addRow(columns.map { mapOf(Telephony.Sms._ID to i, Telephony.Sms.ADDRESS to address, Telephony.Sms.BODY to body, Telephony.Sms.DATE to date)[it] })
            }
        }
    }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class BackfillTest {
    private val app = TestSupport.freshApp()
    private val inbox = Robolectric.setupContentProvider(InboxProvider::class.java, "sms")
    private val vm = MainViewModel(app)
    private var state: BackfillState = BackfillState.Idle

    init { CoroutineScope(Dispatchers.Unconfined).launch { vm.backfill.collect { state = it } } }

    private fun import(since: Long): BackfillState {
        vm.importOldMessages(since)
        TestSupport.waitUntil { state is BackfillState.Done || state is BackfillState.Failed }
        return state
    }

    @Test fun importsAllowedSendersSinceTheDate() {
        app.settings.setAllowedSenders(listOf("MPESA", "EQUITY"))
        inbox.rows += Triple("MPESA", "QSN5F6G7H0 Confirmed. Ksh90.00 sent to OLD SHOP on 1/1/24 at 10:05 AM.", 1_000L)
        inbox.rows += Triple("MPESA", "QSN5F6G7H1 Confirmed. Ksh100.00 sent to JANE WANJIRU on 15/4/24 at 10:05 AM.", 5_000L)
        inbox.rows += Triple("EQUITY", "Your account was debited KES 450.00 on 21/04/2024 to NAIVAS.", 6_000L)
        inbox.rows += Triple("MPESA", "Dear customer, your statement is ready.", 7_000L)
        inbox.rows += Triple("+254700111222", "Hi, are we meeting today?", 8_000L)

        assertEquals(BackfillState.Done(scanned = 4, matched = 3, inserted = 3), import(5_000L))
        val stored = runBlocking { app.repository.search(null, MessageRepository.Filter.ALL).first() }
        assertEquals(listOf("NAIVAS", "JANE WANJIRU", null), stored.map { it.transaction?.counterparty })

        assertEquals(BackfillState.Done(scanned = 4, matched = 3, inserted = 0), import(5_000L))
        vm.dismissBackfillResult()
        TestSupport.waitUntil { state == BackfillState.Idle }

        inbox.failure = SecurityException("READ_SMS not granted")
        assertEquals(BackfillState.Failed("READ_SMS not granted"), import(0L))
    }
}
