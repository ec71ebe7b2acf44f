package com.peltevel.smsbridge.notify

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import com.peltevel.smsbridge.R
import com.peltevel.smsbridge.sms.QuickTxn
import com.peltevel.smsbridge.ui.MainActivity

/**
 * Local notifications for freshly-received M-Pesa transactions, with quick
 * "categorise" buttons so the user can classify the transaction without
 * opening the app. One notification per transaction code.
 */
object TransactionNotifier {

    const val CHANNEL_ID = "transactions"
    const val KEY_NOTE = "note"

    fun ensureChannel(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java)!!
        // Created once; later edits to name or importance here don't change a channel that already
        // exists.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Transactions to categorise",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "One notification per M-Pesa payment, with quick category buttons"
            }
            nm.createNotificationChannel(channel)
        }
    }

    /** True if the OS will let us post (permission granted / < Android 13). */
    fun canPost(context: Context): Boolean =
        Build.VERSION.SDK_INT < 33 ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    // Stable ID per transaction code: same code -> same ID, so the notification
    // can be replaced or cancelled by code.
    fun notificationId(code: String): Int = 0x40000000 or (code.hashCode() and 0x0FFFFFFF)

    fun show(context: Context, txn: QuickTxn, categories: List<String>) {
        // Without permission nothing is posted and no error is raised.
        if (!canPost(context)) return
        ensureChannel(context)

        val notif = notificationId(txn.code)
        val title = when (txn.direction) {
            QuickTxn.Direction.OUT -> "${txn.amount} to ${txn.counterparty}"
            QuickTxn.Direction.IN -> "${txn.amount} from ${txn.counterparty}"
        }

        // Custom expanded layout: four category tiles + "Expand for a note".
        val big = RemoteViews(context.packageName, R.layout.notification_categorise)
        big.setTextViewText(R.id.title, title)
        big.setTextViewText(R.id.subtitle, "Tap a category, or expand to add a note")
        val tiles = listOf(R.id.cat1, R.id.cat2, R.id.cat3, R.id.cat4)
        tiles.forEachIndexed { i, viewId ->
            val label = categories.getOrNull(i) ?: ""
            big.setTextViewText(viewId, label)
            big.setOnClickPendingIntent(viewId, categoryIntent(context, txn.code, label, i))
        }

        // Free-text note via a notification action with inline reply.
        val noteAction = NotificationCompat.Action.Builder(
            R.drawable.ic_stat_sms,
            "Add note",
            noteIntent(context, txn.code),
        )
            .addRemoteInput(RemoteInput.Builder(KEY_NOTE).setLabel("Note").build())
            .setAllowGeneratedReplies(false)
            .build()

        // Tapping the collapsed body opens the app (categorise later there).
        val open = PendingIntent.getActivity(
            context,
            notif,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // Posting again under the same ID replaces this notification, and setOnlyAlertOnce stops
        // the replacement from alerting again.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_sms)
            .setContentTitle(title)
            .setContentText("Tap to categorise")
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setCustomBigContentView(big)
            .addAction(noteAction)
            .setContentIntent(open)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setAutoCancel(false) // stays until categorised
            .setOnlyAlertOnce(true)
            .build()

        // The ID comes from the code, so a repeated code updates the same notification.
        NotificationManagerCompat.from(context).notify(notif, notification)
    }

    fun dismiss(context: Context, code: String) {
        // Cancelling a code whose notification is not showing does nothing.
        NotificationManagerCompat.from(context).cancel(notificationId(code))
    }

    // Distinct PendingIntent per (code, intent-type[, category]) so the OS doesn't
    // collapse the five actions into one for the same notification.
    private fun categoryIntent(context: Context, code: String, category: String, slot: Int): PendingIntent {
        val code32 = notificationId(code)
        // Times 8 wraps the Int but drops only bit 30, so the 28 hash bits survive and the low
        // three bits hold the slot. Example: code32 0x40000001 times 8 wraps to 8; slot 2 gives
        // 10.
        val reqCode = code32 * 8 + slot
        val intent = Intent(context, CategoryActionReceiver::class.java).apply {
            action = CategoryActionReceiver.ACTION_CATEGORY
            putExtra(CategoryActionReceiver.EXTRA_CODE, code)
            putExtra(CategoryActionReceiver.EXTRA_CATEGORY, category)
        }
        // A reused reqCode with FLAG_UPDATE_CURRENT swaps in the new category extra.
        return PendingIntent.getBroadcast(
            context,
            reqCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    private fun noteIntent(context: Context, code: String): PendingIntent {
        // mutable so the RemoteInput result can be filled in (API 31+).
        val code32 = notificationId(code)
        // Slot 7 lies outside the tile slots 0..3, so the note never shares a request code with a
        // tile.
        val reqCode = code32 * 8 + 7
        val intent = Intent(context, CategoryActionReceiver::class.java).apply {
            action = CategoryActionReceiver.ACTION_NOTE
            putExtra(CategoryActionReceiver.EXTRA_CODE, code)
        }
        // Below API 31 a PendingIntent is mutable unless FLAG_IMMUTABLE is set, so no flag is
        // needed.
        val mutability = if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
        return PendingIntent.getBroadcast(
            context, reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or mutability,
        )
    }
}
