/*
 * Lists the top-level pages, pairing each with the route string, label text and icon used for it.
 */
package com.peltevel.smsbridge.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/** The three top-level pages. Each gets its own route. */
internal enum class Tab(val route: String, val label: String, val icon: ImageVector) {
    Home("home", "Home", Icons.Filled.Home),
    /**
     * The auto-mirrored list icon flips in right-to-left layouts.
     */
    Transactions("transactions", "Transactions", Icons.AutoMirrored.Filled.List),
    Settings("settings", "Settings", Icons.Filled.Settings),
}
