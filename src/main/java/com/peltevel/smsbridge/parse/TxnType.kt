package com.peltevel.smsbridge.parse

/** Kind of money movement a parsed SMS describes. */
enum class TxnType {
    SENT,
    RECEIVED,
    PAYBILL,
    TILL,
    WITHDRAW,
    DEPOSIT,
    AIRTIME,
    /**
     * FULIZA belongs to neither isSpending() nor isIncome(), so any total built only from those
     * two checks leaves it out; every other type is in exactly one.
     */
    FULIZA,
    BANK_DEBIT,
    BANK_CREDIT;

    /** The money left the account — i.e. spending. */
    fun isSpending(): Boolean = this in setOf(SENT, PAYBILL, TILL, WITHDRAW, AIRTIME, BANK_DEBIT)

    /** The money arrived into the account. */
    fun isIncome(): Boolean = this in setOf(RECEIVED, DEPOSIT, BANK_CREDIT)

    /** User-facing name. */
    val label: String
        get() = when (this) {
            SENT -> "Sent"
            RECEIVED -> "Received"
            PAYBILL -> "Paybill"
            TILL -> "Buy goods"
            WITHDRAW -> "Withdrawal"
            DEPOSIT -> "Deposit"
            AIRTIME -> "Airtime"
            FULIZA -> "Fuliza"
            BANK_DEBIT -> "Bank debit"
            BANK_CREDIT -> "Bank credit"
        }
}
