/*
 * Shows the list of rules from the view model, with a form item at the top for adding a new rule
 * and an app-bar action that runs the rules. Both view-model flows are collected with lifecycle
 * awareness, so collection pauses while the screen is stopped. The form text is kept in saveable
 * state, so it survives configuration changes.
 */
package com.peltevel.smsbridge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.peltevel.smsbridge.domain.RulesEngine

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RulesScreen(vm: MainViewModel, onBack: () -> Unit) {
    val rules by vm.rules.collectAsStateWithLifecycle()
    // This keeps the State object itself rather than its value, so NewRuleItem reads the count
    // only where it needs it.
    val lastRunCount = vm.lastRuleRun.collectAsStateWithLifecycle()
    // NewRuleItem gets these MutableState holders and writes to them directly.
    val pattern = rememberSaveable { mutableStateOf("") }
    val category = rememberSaveable { mutableStateOf("") }
    // Priority is held as text and starts at "100".
    val priority = rememberSaveable { mutableStateOf("100") }
    // A rule can be added only with a valid pattern and a non-blank category
    val canAdd = RulesEngine.isValid(pattern.value) && category.value.isNotBlank()

    // The Apply action is enabled only when at least one rule exists.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { rulesScreenTitle() },
                navigationIcon = { IconButton(onClick = onBack) { rulesScreenBackIcon() } },
                actions = {
                    TextButton(onClick = { vm.applyRules() }, enabled = rules.isNotEmpty()) {
                        rulesScreenApplyLabel()
                    }
                },
            )
        },
    ) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                NewRuleItem(pattern, category, priority, vm, canAdd, lastRunCount)
            }

            // The form item stays first, so the empty message appears below it.
            if (rules.isEmpty()) {
                item { rulesScreenEmpty() }
            }

            // Keying by id keeps each row tied to its rule when the list changes, and ids must be
            // unique because LazyColumn rejects duplicate keys.
            items(rules, key = { it.id }) { rule ->
                rulesScreenItem(rules, vm, rule)
            }
        }
    }
}
