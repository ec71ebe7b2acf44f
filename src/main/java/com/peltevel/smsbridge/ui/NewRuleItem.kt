/*
 * Renders the form for adding a categorisation rule as an item in a lazy list. Its three text
 * fields read and write MutableState holders owned by the caller, so the typed pattern, category
 * and order live outside this composable. The caller also supplies the valid flag that enables the
 * Add button, while this code only marks a bad pattern in red using RulesEngine.isValid. Pressing
 * Add passes the values to the view model and clears the pattern and category, keeping the order
 * text.
 */
package com.peltevel.smsbridge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.peltevel.smsbridge.domain.RulesEngine

@Composable
internal fun LazyItemScope.NewRuleItem(
    pattern: MutableState<String>,
    category: MutableState<String>,
    priority: MutableState<String>,
    vm: MainViewModel,
    valid: Boolean,
    lastRun: State<Int?>
) {
    SectionCard {
        SectionLabel("New rule")
        Text(
            "When the counterparty or the message text matches the pattern, the transaction gets the category. Patterns are case-insensitive; plain words work, so do regular expressions.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        OutlinedTextField(
            value = pattern.value,
            onValueChange = { pattern.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Pattern") },
            isError = pattern.value.isNotBlank() && !RulesEngine.isValid(pattern.value),
            singleLine = true
        )
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            OutlinedTextField(
                value = category.value,
                onValueChange = { category.value = it },
                modifier = Modifier.weight(2f),
                label = { Text("Category") },
                singleLine = true
            )
            OutlinedTextField(
                value = priority.value,
                // Digits only, at most four of them
                onValueChange = { priority.value = it.filter { c -> c.isDigit() }.take(4) },
                modifier = Modifier.weight(1f),
                label = { Text("Order") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true
            )
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Once lastRun holds a number it shows, for example "Last run categorised 3"; while it
            // is null the ordering hint shows instead.
            Text(
                lastRun.value?.let { "Last run categorised $it" } ?: "Lower order runs first",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // An empty order field gives no int and falls back to priority 100; because input is
            // limited to four digits, any other value parses. Only pattern and category are
            // cleared, so the next rule keeps the same order.
            Button(
                onClick = {
                    vm.saveRule(pattern.value, category.value, priority.value.toIntOrNull() ?: 100)
                    pattern.value = ""
                    category.value = ""
                },
                enabled = valid
            ) {
                Text("Add")
            }
        }
    }
}
