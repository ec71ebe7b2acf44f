/*
 * Draws an icon button that flips the shared showToken state on each tap. The icon and its
 * accessibility description name the action a tap will take: a crossed eye with "Hide token" while
 * the token is shown, and a plain eye with "Show token" while it is hidden.
 */
package com.peltevel.smsbridge.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class TokenVisibilityButton(private val showToken: MutableState<Boolean>) {
    @Composable
    fun Content() {
        IconButton(onClick = { showToken.value = !showToken.value }) {
            Icon(
                if (showToken.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                contentDescription = if (showToken.value) "Hide token" else "Show token",
            )
        }
    }
}
