package com.peltevel.smsbridge.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.peltevel.smsbridge.data.RuleEntity
import com.peltevel.smsbridge.ui.theme.MoneyText

// The pieces RulesScreen puts into its top bar and list.

@Composable
internal fun rulesScreenTitle() = Text("Rules")

@Composable
internal fun rulesScreenBackIcon() = Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")

@Composable
internal fun rulesScreenApplyLabel() = Text("Apply")

@Composable
internal fun LazyItemScope.rulesScreenEmpty() {
    Text(
        "No rules yet",
        Modifier.padding(vertical = 16.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
internal fun LazyItemScope.rulesScreenItem(rules: List<RuleEntity>, vm: MainViewModel, rule: RuleEntity) {
    SectionCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(rule.pattern, style = MoneyText)
                Text(rule.category, style = MaterialTheme.typography.bodyMedium)
                Text(
                    "Order ${rule.priority}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            IconButton(onClick = deleteRuleAction(vm, rule)) {
                Icon(Icons.Filled.Delete, contentDescription = "Delete rule")
            }
        }
    }
}
