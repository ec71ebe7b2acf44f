/*
 * Shows a day string as a lazy-list section header through SectionLabel.
 */
package com.peltevel.smsbridge.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.DaySectionHeader(day: String) {
    SectionLabel(text = day)
}
