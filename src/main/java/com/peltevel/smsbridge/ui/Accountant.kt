package com.peltevel.smsbridge.ui

import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.peltevel.smsbridge.ui.theme.WapiPesaTheme

/** The app's root: bottom navigation over the three tabs, plus the rules page. */
@Composable
fun Accountant() {
    WapiPesaTheme {
        val model: MainViewModel = viewModel()
        val nav = rememberNavController()
        // Message id whose detail the Transactions tab shows; Home sets it to open a row there.
        val openId = rememberSaveable { mutableStateOf<Long?>(null) }
        val entry by nav.currentBackStackEntryAsState()
        val route = entry?.destination?.route
        Scaffold(
            bottomBar = {
                NavigationBar {
                    Tab.entries.forEach { tab ->
                        NavigationBarItem(
                            selected = route == tab.route || (tab == Tab.Settings && route == "rules"),
                            onClick = { go(nav, tab) },
                            icon = { Icon(tab.icon, contentDescription = null) },
                            label = { Text(tab.label) },
                        )
                    }
                }
            },
        ) { padding ->
            NavHost(nav, startDestination = Tab.Home.route, modifier = Modifier.padding(padding).consumeWindowInsets(padding)) {
                composable(Tab.Home.route) {
                    HomeScreen(model) { id ->
                        openId.value = id
                        go(nav, Tab.Transactions)
                    }
                }
                composable(Tab.Transactions.route) { TransactionsScreen(model, openId) }
                composable(Tab.Settings.route) { SettingsDestination(model, nav)(this, it) }
                composable("rules") { RulesDestination(model, nav)(this, it) }
            }
        }
    }
}

/** Switches to a tab as a top-level destination, keeping each tab's own back stack and state. */
internal fun go(nav: NavHostController, tab: Tab) {
    nav.navigate(tab.route) {
        popUpTo(nav.graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}
