package com.peltevel.smsbridge.parse

/** A transaction pulled out of an SMS. */
data class ParsedTransaction(
    val source: String,
    val mpesaCode: String?,
    val type: TxnType,
    val amountCents: Long,
    val feeCents: Long,
    val counterparty: String?,
    val balanceAfterCents: Long?,
    val occurredAt: Long,        // epoch millis
    val note: String?,
)
