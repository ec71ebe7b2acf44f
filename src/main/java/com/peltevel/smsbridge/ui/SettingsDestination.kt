/*
 * Makes the settings screen a callable navigation destination, wiring its actions to the
 * controller so opening rules pushes the "rules" route.
 */
package com.peltevel.smsbridge.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class SettingsDestination(
    private val model: MainViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        SettingsScreen(
            model = model,
            onOpenRules = { nav.navigate("rules") },
            onBack = { go(nav, Tab.Home) },
        )
    }
}
