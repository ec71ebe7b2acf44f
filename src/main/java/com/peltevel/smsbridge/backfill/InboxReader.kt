package com.peltevel.smsbridge.backfill

/**
 * Reads SMS messages out of the device's SMS inbox.
 *
 * Exists as an interface so callers can be tested with an in-memory fake; the
 * real ContentResolver-backed implementation ([ContentResolverInboxReader])
 * can't be exercised from a plain JVM test.
 *
 * Both [count] and [read] only return rows whose date is at or after
 * `sinceMillis`.
 */
interface InboxReader {
    /** How many inbox messages have been received at or after [sinceMillis]. */
    fun count(sinceMillis: Long): Int

    /** Reads messages in receive-date order (oldest first), one at a time, at or after [sinceMillis]. */
    fun read(sinceMillis: Long, onEach: (InboxSms) -> Unit)
}
