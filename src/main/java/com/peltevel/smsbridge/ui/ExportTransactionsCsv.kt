/*
 * Starts the activity for the Intent that the view model's exportCsv builds from the rows held in
 * the state when this is called.
 */
package com.peltevel.smsbridge.ui

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.State
import com.peltevel.smsbridge.data.MessageWithTransaction

internal suspend fun exportTransactionsCsv(
    context: Context,
    model: MainViewModel,
    rows: State<List<MessageWithTransaction>>,
) {
    context.startActivity(model.exportCsv(rows.value))
}
