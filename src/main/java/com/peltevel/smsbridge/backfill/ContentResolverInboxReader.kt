/*
 * Reads the device's SMS inbox through the telephony content provider, filtering on the DATE
 * column so only messages at or after the cutoff are seen. count projects only the row id and
 * returns the cursor's row count, while read streams sender, body and date to a callback, oldest
 * first.
 */
package com.peltevel.smsbridge.backfill

import android.content.Context
import android.provider.Telephony

// The real ContentResolver implementation, reading the device's SMS inbox.
class ContentResolverInboxReader(private val context: Context) : InboxReader {

    override fun count(sinceMillis: Long): Int {
        val cursor = context.contentResolver.query(
            Telephony.Sms.Inbox.CONTENT_URI,
            arrayOf(Telephony.Sms._ID),
            "${Telephony.Sms.DATE} >= ?",
            arrayOf(sinceMillis.toString()),
            null,
        )
        // A null cursor yields 0, and use closes the cursor either way.
        return cursor?.use { it.count } ?: 0
    }

    override fun read(sinceMillis: Long, onEach: (InboxSms) -> Unit) {
        val projection = arrayOf(Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE)
        val cursor = context.contentResolver.query(
            Telephony.Sms.Inbox.CONTENT_URI,
            projection,
            "${Telephony.Sms.DATE} >= ?",
            arrayOf(sinceMillis.toString()),
            "${Telephony.Sms.DATE} ASC",
        )
        cursor?.use { c ->
            val addressIdx = c.getColumnIndexOrThrow(Telephony.Sms.ADDRESS)
            val bodyIdx = c.getColumnIndexOrThrow(Telephony.Sms.BODY)
            val dateIdx = c.getColumnIndexOrThrow(Telephony.Sms.DATE)
            while (c.moveToNext()) {
                // Rows with a null address or body are skipped, so read can deliver fewer messages
                // than count reports for the same cutoff.
                val sender = c.getString(addressIdx) ?: continue
                val body = c.getString(bodyIdx) ?: continue
                onEach(InboxSms(sender = sender, body = body, receivedAt = c.getLong(dateIdx)))
            }
        }
    }
}
