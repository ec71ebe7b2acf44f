/*
 * Renders the Today card from an observed Overview State as a header row with label and count, a
 * row with the spent amount, and an optional income line. Each value is read from overview.value
 * during composition, so a new Overview causes recomposition. Amounts go through formatCents, and
 * MoneyColors supplies the income color.
 */
package com.peltevel.smsbridge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.peltevel.smsbridge.ui.theme.MoneyColors
import com.peltevel.smsbridge.ui.theme.MoneyTextLarge

// Content of the "Today" card: transaction count, amount spent and any income received.
internal class TodayCardContent(
    private val money: MoneyColors,
    private val overview: State<Overview>
) {
    @Composable
    operator fun invoke(
        sectionCard: ColumnScope
    ) {
        // SpaceBetween pushes the label to the start and the count to the end, both aligned on
        // their bottom edges.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Bottom
        ) {
            SectionLabel("Today")
            // Pluralizes by exact match: 1 gives "1 transaction", while 0 or 3 give "0
            // transactions" and "3 transactions".
            Text(
                text = "${overview.value.todayCount} transaction" +
                    if (overview.value.todayCount == 1) "" else "s",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Bottom
        ) {
            Text(
                text = formatCents(overview.value.todaySpent),
                style = MoneyTextLarge,
                color = MaterialTheme.colorScheme.onSurface
            )
            // The bottom padding lifts the small caption above the row's bottom edge beside the
            // large amount text.
            Text(
                text = "spent",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(bottom = 6.dp)
            )
        }
        // The income line appears only for a positive amount, so the default of 0 leaves it out
        // entirely.
        if (overview.value.todayIncome > 0L) {
            Text(
                text = "+" + formatCents(overview.value.todayIncome) + " received",
                color = money.income,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}
