package com.peltevel.smsbridge.sync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.peltevel.smsbridge.backfill.BackfillWorker
import java.util.concurrent.TimeUnit

/** Enqueues the upload and inbox-import workers as unique work. */
object SyncScheduler {
    const val UPLOAD_WORK = "upload"
    const val BACKFILL_WORK = "backfill-inbox"

    fun enqueueUpload(context: Context) {
        val request = OneTimeWorkRequestBuilder<UploadWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // Chained after a running upload, so a message stored after its last read is still sent.
        WorkManager.getInstance(context).enqueueUniqueWork(UPLOAD_WORK, ExistingWorkPolicy.APPEND_OR_REPLACE, request)
    }

    fun enqueueBackfill(context: Context, sinceMillis: Long) {
        val request = OneTimeWorkRequestBuilder<BackfillWorker>()
            .setInputData(workDataOf(BackfillWorker.KEY_SINCE to sinceMillis))
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(BACKFILL_WORK, ExistingWorkPolicy.REPLACE, request)
    }
}
