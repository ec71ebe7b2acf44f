/*
 * Shows the sync button's text, "Hide" while showSync is true and "Set up" otherwise, and never
 * changes that state.
 */
package com.peltevel.smsbridge.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SyncButtonLabel(private val showSync: MutableState<Boolean>) {
    @Composable
    fun RowScope.Content() {
        Text(if (showSync.value) "Hide" else "Set up")
    }
}
