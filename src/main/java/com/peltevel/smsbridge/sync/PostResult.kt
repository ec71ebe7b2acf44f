package com.peltevel.smsbridge.sync

/** Outcome of a single POST. */
sealed class PostResult {
    /** The server accepted the request. */
    data object Ok : PostResult()

    /** The server rejected the request with the given status [code]. */
    data class Rejected(val code: Int) : PostResult()

    /** The request was not authorized. */
    data object Unauthorized : PostResult()

    /** A temporary failure, described by [reason]. */
    data class Transient(val reason: String) : PostResult()
}
