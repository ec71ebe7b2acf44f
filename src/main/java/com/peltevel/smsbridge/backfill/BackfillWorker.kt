package com.peltevel.smsbridge.backfill

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.peltevel.smsbridge.SmsBridgeApp
import com.peltevel.smsbridge.data.MessageEntity
import com.peltevel.smsbridge.data.MessageRepository
import com.peltevel.smsbridge.settings.AppSettings
import com.peltevel.smsbridge.sms.SenderFilter

/**
 * Imports old messages from the SMS inbox: those from allowed senders received at or after the
 * since date in the input are stored (and parsed) in batches, reporting progress as it goes.
 */
class BackfillWorker @JvmOverloads constructor(
    context: Context,
    params: WorkerParameters,
    private val reader: InboxReader = ContentResolverInboxReader(context.applicationContext),
    private val repository: MessageRepository =
        (context.applicationContext as SmsBridgeApp).repository,
    private val settings: AppSettings =
        (context.applicationContext as SmsBridgeApp).settings,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val since = inputData.getLong(KEY_SINCE, 0L)
        val allowed = settings.current.allowedSenders
        return try {
            val total = reader.count(since)
            var scanned = 0
            val matches = ArrayList<MessageEntity>()
            reader.read(since) { sms ->
                scanned++
                if (SenderFilter.matches(sms.sender, allowed)) {
                    matches += MessageEntity(sender = sms.sender.trim(), body = sms.body, receivedAt = sms.receivedAt)
                }
                if (scanned % BATCH == 0) setProgressAsync(counts(total, scanned, matches.size, 0))
            }
            var inserted = 0
            for (batch in matches.chunked(BATCH)) {
                inserted += repository.storeAll(batch)
                setProgress(counts(total, scanned, matches.size, inserted))
            }
            Result.success(counts(total, scanned, matches.size, inserted))
        } catch (e: Exception) {
            Result.failure(workDataOf(KEY_ERROR to (e.message ?: e.javaClass.simpleName)))
        }
    }

    private fun counts(total: Int, scanned: Int, matched: Int, inserted: Int) = workDataOf(
        KEY_TOTAL to total, KEY_SCANNED to scanned, KEY_MATCHED to matched, KEY_INSERTED to inserted,
    )

    companion object {
        const val KEY_SINCE = "since"
        const val KEY_TOTAL = "total"
        const val KEY_SCANNED = "scanned"
        const val KEY_MATCHED = "matched"
        const val KEY_INSERTED = "inserted"
        const val KEY_ERROR = "error"
        private const val BATCH = 100
    }
}
