package com.peltevel.smsbridge.data

/** Total amount and row count per category. */
data class CategoryTotal(val category: String?, val totalCents: Long, val count: Int)
