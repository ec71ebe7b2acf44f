package com.peltevel.smsbridge.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.util.Log
import androidx.annotation.VisibleForTesting
import com.peltevel.smsbridge.SmsBridgeApp
import com.peltevel.smsbridge.notify.TransactionNotifier
import com.peltevel.smsbridge.sync.SyncScheduler
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Captures incoming SMS from allowed senders: stores each (which parses it), offers the
 * categorise notification for a new payment, and schedules an upload when sync is configured.
 */
class SmsReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        val parts = Telephony.Sms.Intents.getMessagesFromIntent(intent)?.filterNotNull().orEmpty()
        val app = context.applicationContext as SmsBridgeApp
        val settings = app.settings.current
        // The parts of a multi-part message share a sender; their bodies are joined in order.
        val messages = parts.groupBy { it.displayOriginatingAddress }
            .filterKeys { SenderFilter.matches(it, settings.allowedSenders) }
        if (messages.isEmpty()) return

        val pending = goAsync()
        scope.launch(dispatcher) {
            try {
                for ((sender, smsParts) in messages) {
                    val body = smsParts.joinToString("") { it.displayMessageBody.orEmpty() }
                    app.repository.store(sender, body, smsParts.first().timestampMillis) ?: continue
                    val txn = MpesaQuickParse.parse(body) ?: continue
                    if (txn.direction == QuickTxn.Direction.OUT || settings.notifyReceived) {
                        TransactionNotifier.show(context, txn, settings.quickCategories)
                    }
                }
                if (settings.isConfigured) SyncScheduler.enqueueUpload(context)
            } catch (e: Exception) {
                Log.e(TAG, "Could not store SMS: ${e.javaClass.simpleName}")
            } finally {
                pending?.finish()
            }
        }
    }

    companion object {
        private const val TAG = "SmsReceiver"

        private val scope = CoroutineScope(SupervisorJob())

        // Overridable in tests.
        @VisibleForTesting
        var dispatcher: CoroutineDispatcher = Dispatchers.IO
    }
}
