/*
 * Makes the rules screen a callable navigation destination that renders RulesScreen with the view
 * model and controller held at construction.
 */
package com.peltevel.smsbridge.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class RulesDestination(
    private val model: MainViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Back pops the current back-stack entry instead of navigating to a named route.
        RulesScreen(vm = model, onBack = { nav.popBackStack() })
    }
}
