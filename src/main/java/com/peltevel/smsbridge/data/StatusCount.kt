package com.peltevel.smsbridge.data

/** One row of a `GROUP BY status` count. */
data class StatusCount(val status: MessageStatus, val count: Int)
