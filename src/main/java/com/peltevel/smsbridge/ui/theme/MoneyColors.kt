package com.peltevel.smsbridge.ui.theme

import androidx.compose.ui.graphics.Color

/** The small fixed semantic palette used for money-related UI. */
data class MoneyColors(
    val out: Color,        // money out / debit / spend
    val income: Color,     // money in / credit
    val attention: Color,  // needs a look
    val ok: Color,         // success
    val chipBg: Color,     // neutral source-chip fill
    val chipFg: Color,     // neutral source-chip text
)
