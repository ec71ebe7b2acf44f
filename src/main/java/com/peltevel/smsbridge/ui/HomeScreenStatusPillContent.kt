package com.peltevel.smsbridge.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Status pill in the home screen's top bar; tapping it toggles the permissions panel.
internal class HomeScreenStatusPillContent(
    private val perms: State<PermissionState>,
    private val showPermissions: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Reading perms.value during composition makes the pill recompose whenever the permission
        // state changes.
        val state = perms.value
        val label = if (state.allGood) "All good" else "Needs attention"
        StatusPill(
            label,
            state.allGood,
            { showPermissions.value = !showPermissions.value }
        )
    }
}
