/*
 * Tests SMS capture end to end under Robolectric. The test builds raw SMS-DELIVER PDUs by hand and
 * delivers them as an SMS_RECEIVED broadcast. It then waits for the parsed transaction in the
 * repository and for a notification carrying the quick-category tiles. Later steps press a tile
 * view and fire the note action's RemoteInput intent, checking the category and the note. They
 * also check that an upload job reaches WorkManager only once a webhook URL and token are set.
 * Capture runs asynchronously, so assertions wait through TestSupport.waitUntil rather than
 * checking at once.
 */
package com.peltevel.smsbridge.sms

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.provider.Telephony
import android.widget.TextView
import androidx.core.app.RemoteInput
import com.peltevel.smsbridge.R
import androidx.work.WorkManager
import com.peltevel.smsbridge.TestSupport
import com.peltevel.smsbridge.data.MessageRepository
import com.peltevel.smsbridge.notify.CategoryActionReceiver
import com.peltevel.smsbridge.sync.SyncScheduler
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CaptureTest {
    private val app = TestSupport.freshApp()
    private val repo get() = app.repository
    /**
     * Read again on each use, so it returns the notifications posted at that moment.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private val paybill = "QPB3D4E5F6 Confirmed. Ksh2,999.00 sent to ZUKU FIBER for account 883120 on 3/4/24 at 7:05 PM. New M-PESA balance is Ksh2,340.50."
    private val sent = "QSN5F6G7H8 Confirmed. Ksh1,000.00 sent to JANE WANJIRU 0722000111 on 15/4/24 at 10:05 AM. New M-PESA balance is Ksh990.50. Transaction cost, Ksh13.00."

    @Before fun setUp() {
        // The system holds BROADCAST_SMS; here the test sends the broadcast.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BROADCAST_SMS)
        // These four, in order, are expected on the tiles cat1 to cat4.
        app.settings.setQuickCategories(listOf("Food", "Rent", "Fare", "Family"))
    }

    /** GSM 7-bit packing from bit [skip] on (the sender's letters and the bodies here are all in the basic alphabet). */
    private fun pack7(text: String, skip: Int = 0): ByteArray {
        // The bytes needed are skip plus 7 bits per character, rounded up. For example, "MPESA"
        // with no skip is 35 bits, and (35 + 7) / 8 gives 5 bytes.
        val out = ByteArray((skip + text.length * 7 + 7) / 8)
        text.forEachIndexed { i, c ->
            for (b in 0 until 7) if (c.code shr b and 1 == 1) {
                // Septets are packed least significant bit first. Bit b of character i therefore
                // lands at absolute bit skip + 7i + b.
                val bit = skip + i * 7 + b
                out[bit / 8] = (out[bit / 8].toInt() or (1 shl bit % 8)).toByte()
            }
        }
        return out
    }

    /** An SMS-DELIVER PDU from an alphanumeric sender, part [seq] of [total] when [total] > 1. */
    private fun pdu(sender: String, body: String, seq: Int = 1, total: Int = 1): ByteArray {
        // A concatenation header: element 0 with a 3-byte body holding reference 42, the part
        // count and this part's number. Both parts share reference 42, so the receiving side can
        // join them.
        val udh = if (total > 1) byteArrayOf(5, 0, 3, 42, total.toByte(), seq.toByte()) else byteArrayOf()
        // The body must start on a septet boundary after the header. The 6-byte header is 48 bits,
        // which rounds up to 49 (one fill bit); with no header the skip is 0.
        val skip = (udh.size * 8 + 6) / 7 * 7
        // The body is packed after the skipped bits, and the header bytes are then copied over the
        // start of the same array.
        val ud = pack7(body, skip).also { udh.copyInto(it) }
        // 0x44 differs from 0x04 only by the user-data-header bit. The sender length counts
        // semi-octets of its packed bits, so "MPESA" gives (35 + 3) / 4 = 9, and 0xD0 marks an
        // alphanumeric address.
        return byteArrayOf(0, if (total > 1) 0x44 else 0x04, ((sender.length * 7 + 3) / 4).toByte(), 0xD0.toByte()) +
            pack7(sender) + byteArrayOf(0, 0, 0x42, 0x40, 0x51, 0x01, 0x50, 0, 0x0A) +
            byteArrayOf((skip / 7 + body.length).toByte()) + ud
    }

    private fun receive(vararg pdus: ByteArray) {
        val intent = Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(*pdus)).putExtra("format", "3gpp")
        app.sendBroadcast(intent)
    }

    private fun uploads() = WorkManager.getInstance(app).getWorkInfosForUniqueWork(SyncScheduler.UPLOAD_WORK).get()

    private fun category(code: String) = runBlocking { repo.transactionByCode(code)?.category }

    @Test fun capturesAllowedSmsAndNotifies() {
        receive(pdu("MPESA", sent))
        TestSupport.waitUntil { notifications.isNotEmpty() }
        val t = runBlocking { repo.transactionByCode("QSN5F6G7H8")!! }
        assertEquals(listOf(100000L, 1300L, "JANE WANJIRU"), listOf(t.amountCents, t.feeCents, t.counterparty))
        val tiles = notifications.single().bigContentView.apply(app, null)
        assertEquals(listOf("Food", "Rent", "Fare", "Family"),
            listOf(R.id.cat1, R.id.cat2, R.id.cat3, R.id.cat4).map { tiles.findViewById<TextView>(it)!!.text.toString() })

        // A two-part message split at 60 characters. A second notification and the parsed amount
        // show that the parts were joined before parsing.
        receive(pdu("MPESA", sent.take(60).replace("QSN5F6G7H8", "QSN5F6G7H9"), 1, 2), pdu("MPESA", sent.drop(60), 2, 2))
        TestSupport.waitUntil { notifications.size == 2 }
        assertEquals(100000L, runBlocking { repo.transactionByCode("QSN5F6G7H9")!!.amountCents })

        // STRANGER is not an allowed sender. The count of three rows below shows that this message
        // was dropped.
        receive(pdu("STRANGER", sent.replace("QSN5F6G7H8", "QSN5F6G7J0")))
        // Money in is stored, and notified only while notifyReceived is on.
        receive(pdu("MPESA", "QRC6G7H8I1 Confirmed.You have received Ksh2,500.00 from PETER OTIENO on 16/4/24 at 9:15 AM"))
        TestSupport.waitUntil { runBlocking { repo.transactionByCode("QRC6G7H8I1") } != null }
        assertEquals(3, runBlocking { repo.search(null, MessageRepository.Filter.ALL).first().size })
        assertEquals(2, notifications.size)
        app.settings.setNotifyReceived(true)
        receive(pdu("MPESA", "QRC6G7H8I2 Confirmed.You have received Ksh100.00 from PETER OTIENO on 16/4/24 at 9:20 AM"))
        TestSupport.waitUntil { notifications.size == 3 }
        // No upload is queued while the webhook is unset.
        assertTrue(uploads().isEmpty())

        app.settings.setWebhookUrl("http://127.0.0.1:9/ingest")
        app.settings.setToken("t")
        receive(pdu("MPESA", sent.replace("QSN5F6G7H8", "QSN5F6G7J1")))
        // Only the enqueueing is checked; nothing is listening at that address.
        TestSupport.waitUntil { uploads().isNotEmpty() }
    }

    @Test fun tileAndNoteCategoriseByCode() {
        receive(pdu("MPESA", paybill))
        TestSupport.waitUntil { notifications.isNotEmpty() }
        val notification = notifications.single()

        // A blank category leaves the transaction and the notification as they were.
        app.sendBroadcast(Intent(app, CategoryActionReceiver::class.java).setAction(CategoryActionReceiver.ACTION_CATEGORY)
            .putExtra(CategoryActionReceiver.EXTRA_CODE, "QPB3D4E5F6").putExtra(CategoryActionReceiver.EXTRA_CATEGORY, " "))
        // A fixed pause, since a correctly ignored blank category changes nothing that could be
        // waited for.
        Thread.sleep(300)
        assertNull(category("QPB3D4E5F6"))
        assertEquals(1, notifications.size)

        // The second tile is "Rent", from the quick categories set up earlier.
        notification.bigContentView.apply(app, null).findViewById<TextView>(R.id.cat2)!!.performClick()
        TestSupport.waitUntil { category("QPB3D4E5F6") == "Rent" }
        // The tile keeps the paybill's parsed note.
        assertEquals("account 883120", runBlocking { repo.transactionByCode("QPB3D4E5F6")!!.note })
        // Pressing a tile removes the notification.
        assertEquals(0, notifications.size)

        val note: Notification.Action = notification.actions.single()
        val fill = Intent()
        // Fills the intent the way the system does when the user types into the note field of the
        // action.
        RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder(note.remoteInputs[0].resultKey).build()), fill,
            Bundle().apply { putCharSequence(note.remoteInputs[0].resultKey, "school fees") })
        // With sync configured the note is also queued for upload by code.
        app.settings.setWebhookUrl("http://127.0.0.1:9/ingest")
        app.settings.setToken("t")
        note.actionIntent.send(app, 0, fill)
        TestSupport.waitUntil { runBlocking { repo.pendingUpdates() }.isNotEmpty() }
        assertEquals("school fees", runBlocking { repo.pendingUpdates().single().note })
        assertEquals(listOf("Rent", "school fees"), runBlocking { repo.transactionByCode("QPB3D4E5F6")!!.let { listOf(it.category, it.note) } })
        TestSupport.waitUntil { uploads().isNotEmpty() }
    }
}
