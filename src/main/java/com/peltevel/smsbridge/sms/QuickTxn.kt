package com.peltevel.smsbridge.sms

/**
 * Amount keeps the message's digit grouping unparsed, e.g. "Ksh1,200.00".
 */
data class QuickTxn(
    val code: String,
    val direction: Direction,
    /** e.g. "Ksh85.00". */
    val amount: String,
    /** Counterparty name, phone tail stripped. */
    val counterparty: String,
) {
    enum class Direction { OUT, IN }
}
