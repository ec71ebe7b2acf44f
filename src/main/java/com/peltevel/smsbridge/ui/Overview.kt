/*
 * Holds the home screen's summary figures; every field defaults to zero or empty, so Overview() is
 * a blank state.
 */
package com.peltevel.smsbridge.ui

import com.peltevel.smsbridge.data.CategoryTotal

public data class Overview(
    val todayCount: Int = 0,
    val todaySpent: Long = 0L,
    val todayIncome: Long = 0L,
    val monthSpent: Long = 0L,
    val lastMonthSpent: Long = 0L,
    val monthIncome: Long = 0L,
    val byCategory: List<CategoryTotal> = emptyList(),
    val needsCategoryCount: Int = 0
)
