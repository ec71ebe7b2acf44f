package com.peltevel.smsbridge.backfill

/** One message pulled out of the SMS inbox by an [InboxReader]. */
data class InboxSms(val sender: String, val body: String, val receivedAt: Long)
