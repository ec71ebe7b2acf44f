/*
 * Renders the Data group of settings rows: CSV export, re-parsing stored messages and clearing
 * local data. Each row only forwards its tap. Export runs in the given coroutine scope and starts
 * the activity Intent returned by the view model. Re-parse calls the view model directly. Clear
 * only sets the shared confirmClear state and deletes nothing itself.
 */
package com.peltevel.smsbridge.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SettingsDataSection(
    private val scope: CoroutineScope,
    private val context: Context,
    private val vm: MainViewModel,
    private val confirmClear: MutableState<Boolean>,
) {

    /**
     * Declared on ColumnScope so the label, rows and dividers stack inside the caller's Column.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 4.dp)) {
            SectionLabel("Data")
        }
        // startActivity runs inside scope.launch, so the Intent is produced off the click handler
        // and the tap returns at once.
        SettingsRow(
            title = "Export everything as CSV",
            subtitle = "Opens the share sheet",
            onClick = {
                scope.launch { context.startActivity(vm.exportCsv(null)) }
            },
        )
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        SettingsRow(
            title = "Re-parse all messages",
            subtitle = "Rebuilds transactions from the stored SMS",
            onClick = { vm.reparseAll() },
        )
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        // Although this row is marked destructive, a tap only raises confirmClear to true and
        // never clears it again.
        SettingsRow(
            title = "Clear local data",
            subtitle = "Deletes captured messages and transactions on this phone",
            destructive = true,
            onClick = { confirmClear.value = true },
        )
    }
}
