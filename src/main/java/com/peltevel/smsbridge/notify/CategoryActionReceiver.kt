/*
 * Turns a tap on a notification category tile or an inline-reply note into a saved update for one
 * transaction, keyed by the code in the intent extras. onReceive first validates the code and then
 * either the category extra or the RemoteInput note, and returns silently if any of them is
 * missing or blank. Otherwise it dismisses the notification right away. The repository write then
 * runs on the shared scope with the chosen dispatcher, followed by an upload request when sync is
 * configured.
 */
package com.peltevel.smsbridge.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.annotation.VisibleForTesting
import androidx.core.app.RemoteInput
import com.peltevel.smsbridge.SmsBridgeApp
import com.peltevel.smsbridge.sync.SyncScheduler
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Handles the categorise notification actions. Writes the chosen category
 * (or note) onto the transaction identified by the M-Pesa code carried in the
 * intent extras.
 */
class CategoryActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A missing or blank code returns here, before the dismiss call, so the notification stays
        // up.
        val code = intent.getStringExtra(EXTRA_CODE)?.takeIf { it.isNotBlank() } ?: return
        val action = intent.action ?: return

        // Exactly one of category and note is non-null by the time the repository is called.
        val category: String?
        val note: String?
        when (action) {
            ACTION_CATEGORY -> {
                category = intent.getStringExtra(EXTRA_CATEGORY)?.trim()?.takeIf { it.isNotEmpty() } ?: return
                note = null
            }
            ACTION_NOTE -> {
                category = null
                // With no reply bundle or only whitespace typed, the note path returns without
                // dismissing or writing.
                val results = RemoteInput.getResultsFromIntent(intent) ?: return
                note = results.getCharSequence(TransactionNotifier.KEY_NOTE)?.toString()
                    ?.trim()?.takeIf { it.isNotEmpty() } ?: return
            }
            else -> return
        }

        val app = context.applicationContext as SmsBridgeApp

        // Dismiss immediately for instant UI feedback, independent of DB timing.
        TransactionNotifier.dismiss(context, code)

        // goAsync keeps the broadcast alive after onReceive returns, so the coroutine can finish
        // the write before the process may be reclaimed.
        val pending = goAsync()
        scope.launch(dispatcher) {
            try {
                app.repository.categoriseByCode(code, category, note)
                Log.i(TAG, "Saved ${if (category != null) "category" else "note"} for $code")
                // Push the updated category/note when sync is configured.
                if (app.settings.current.isConfigured) {
                    SyncScheduler.enqueueUpload(context)
                }
            } catch (e: Exception) {
                // Only the exception class name is logged, not its message.
                Log.e(TAG, "Could not queue update for $code: ${e.javaClass.simpleName}")
            } finally {
                // Running in finally releases the broadcast on success and on failure alike.
                pending?.finish()
            }
        }
    }

    companion object {
        const val ACTION_CATEGORY = "com.peltevel.smsbridge.action.CATEGORY"
        const val ACTION_NOTE = "com.peltevel.smsbridge.action.NOTE"
        const val EXTRA_CATEGORY = "category"
        const val EXTRA_CODE = "code"

        private const val TAG = "CategoryAction"

        /**
         * SupervisorJob stops a failed child from cancelling this scope, which later broadcasts
         * reuse.
         */
        private val scope = CoroutineScope(SupervisorJob())

        // Overridable in tests.
        @VisibleForTesting
        var dispatcher: CoroutineDispatcher = Dispatchers.IO
    }
}
