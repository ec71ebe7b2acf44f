package com.peltevel.smsbridge.ui

/** Progress of the backfill. */
sealed class BackfillState {
    data object Idle : BackfillState()
    /**
     * total is 0 while unknown; scanned can pass total, so fraction is clamped.
     */
    data class Running(val total: Int, val scanned: Int, val matched: Int, val inserted: Int) : BackfillState() {
        /** Null while the total is unknown (0); otherwise scanned/total clamped to 0..1. */
        val fraction: Float? get() = if (total > 0) (scanned.toFloat() / total).coerceIn(0f, 1f) else null
    }
    /**
     * Done carries no total.
     */
    data class Done(val scanned: Int, val matched: Int, val inserted: Int) : BackfillState()
    data class Failed(val error: String) : BackfillState()
}
