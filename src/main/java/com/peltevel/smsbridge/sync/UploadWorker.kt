package com.peltevel.smsbridge.sync

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.peltevel.smsbridge.SmsBridgeApp
import com.peltevel.smsbridge.data.MessageRepository
import com.peltevel.smsbridge.settings.AppSettings

/**
 * Drains the outbox of **new** parsed messages to the webhook.
 *
 * Outcome of each message POST:
 *   - Ok           → mark sent.
 *   - Rejected     → mark failed; the rest of the queue goes on.
 *   - Unauthorized → stop the whole run and flag the auth error in Settings.
 *   - Transient    → record the attempt and retry with backoff.
 *
 * Run loop drains the *entire* backlog in one attempt, and only defers via `Result.retry()` on an
 * actual transient failure or while category updates are still waiting for their server row.
 *
 * A second pass then drains the outbox of **category updates** (`pendingUpdates`). A category update
 * 404s while its server row doesn't exist yet; that is recorded as an attempt and tried again on a
 * later run, up to [UPDATE_MAX_ATTEMPTS] before it's marked failed.
 */
class UploadWorker @JvmOverloads constructor(
    context: Context,
    params: WorkerParameters,
    private val repository: MessageRepository =
        (context.applicationContext as SmsBridgeApp).repository,
    private val settings: AppSettings =
        (context.applicationContext as SmsBridgeApp).settings,
    private val client: WebhookClient = WebhookClient(),
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Settings are read once. A token or URL change made mid-run only takes effect on the next
        // run.
        val snapshot = settings.current
        if (!snapshot.isConfigured) {
            // Keep messages queued until the webhook is configured.
            Log.w(TAG, "Webhook not configured; leaving pending messages in the queue")
            // This returns success rather than retry, so no backoff builds up. Pending messages
            // wait for a later run once the webhook is configured.
            return Result.success()
        }

        var sent = 0
        var failed = 0

        while (true) {
            // This loop ends only because each message is marked sent or failed, which drops it
            // from pending, or because the run returns early.
            val batch = repository.pending(limit = 50)
            if (batch.isEmpty()) break

            for (message in batch) {
                when (
                    val outcome = client.post(
                        url = snapshot.webhookUrl,
                        token = snapshot.token,
                        sender = message.sender,
                        body = message.body,
                        receivedAt = message.receivedAt,
                    )
                ) {
                    PostResult.Ok -> {
                        repository.markSent(message.id)
                        // This is stamped after every successful message, so a run that stops
                        // early still records its last good sync.
                        settings.setLastSyncAt(System.currentTimeMillis())
                        // A success proves the token is good — clear any stale auth banner.
                        if (snapshot.authError) settings.setAuthError(false)
                        sent++
                    }
                    PostResult.Unauthorized -> {
                        repository.recordAttempt(message.id, "unauthorized")
                        settings.setAuthError(true)
                        Log.e(TAG, "Webhook rejected the token (401/403). Sent $sent, stopping.")
                        // Non-retryable until the user fixes the token in Settings.
                        return Result.failure()
                    }
                    is PostResult.Transient -> {
                        repository.recordAttempt(message.id, outcome.reason)
                        Log.w(TAG, "Transient failure (${outcome.reason}) after $sent sent; will retry with backoff")
                        // With runAttemptCount starting at 0, runs 0 to 19 ask for a retry and run
                        // 20 gives up. Messages already sent in this run stay sent.
                        return if (runAttemptCount < MAX_ATTEMPTS) Result.retry() else Result.failure()
                    }
                    is PostResult.Rejected -> {
                        // Rejected payloads are parked as failed so the rest of the queue moves on.
                        repository.markFailed(message.id, "HTTP ${outcome.code}")
                        failed++
                    }
                }
            }
        }

        // --- Category updates -------------------------------------------------------------
        var updated = 0
        var updatesAwaiting = 0
        // Updates already tried in this run: a parked 404 row is sent once a run, not once a pass.
        val tried = mutableSetOf<Long>()
        // Drain everything currently pending in one attempt, again without a backoff between batches.
        outer@ while (true) {
            // Every pending update is tried, however many transient failures it has met. A 404 row
            // that has reached UPDATE_MAX_ATTEMPTS goes to markUpdateFailed below.
            val batch = repository.pendingUpdates(limit = 50)
            if (batch.isEmpty()) break
            var progressedThisPass = false
            for (update in batch) {
                if (!tried.add(update.id)) continue
                when (
                    val outcome = client.patchCategory(
                        webhookUrl = snapshot.webhookUrl,
                        token = snapshot.token,
                        code = update.mpesaCode,
                        category = update.category,
                        note = update.note,
                    )
                ) {
                    PostResult.Ok -> {
                        repository.markUpdateSent(update.id); updated++; progressedThisPass = true
                    }
                    // Messages sent in the first pass stay sent. Only the update pass stops here.
                    PostResult.Unauthorized -> {
                        repository.recordUpdateAttempt(update.id, "unauthorized")
                        settings.setAuthError(true)
                        return Result.failure()
                    }
                    is PostResult.Transient -> {
                        repository.recordUpdateAttempt(update.id, outcome.reason)
                        return if (runAttemptCount < MAX_ATTEMPTS) Result.retry() else Result.failure()
                    }
                    is PostResult.Rejected -> {
                        // 404 = the server row isn't there (yet): record the attempt and try again later.
                        if (outcome.code == 404 && update.attempts < UPDATE_MAX_ATTEMPTS) {
                            repository.recordUpdateAttempt(update.id, "HTTP 404 (not on server yet)")
                            updatesAwaiting++
                        } else {
                            repository.markUpdateFailed(update.id, "HTTP ${outcome.code}")
                            failed++; progressedThisPass = true
                        }
                    }
                }
            }
            // Without this check the loop would fetch the same parked 404 rows again and spin
            // forever, since a recorded attempt leaves them pending. One sent or failed update per
            // pass is enough to fetch the next batch.
            if (!progressedThisPass) break@outer // everything left is a parked 404; wait for the POST
        }

        Log.i(TAG, "Upload finished: sent=$sent updated=$updated failed=$failed waiting=$updatesAwaiting")
        // Retry later while a 404'ing update is still waiting for its server row.
        val deferUpdates = updatesAwaiting > 0 && runAttemptCount < MAX_ATTEMPTS
        return if (deferUpdates) Result.retry() else Result.success()
    }

    companion object {
        const val TAG = "UploadWorker"
        // Runs after which a transient failure gives up instead of retrying.
        const val MAX_ATTEMPTS = 20
        // Attempts after which a 404'ing category update is marked failed.
        const val UPDATE_MAX_ATTEMPTS = 6
    }
}
