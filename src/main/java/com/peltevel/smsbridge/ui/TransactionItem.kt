/*
 * Shows one message-with-transaction row in a lazy list; when TransactionRow invokes its callback,
 * the row's message id is written into the caller-owned openId state.
 */
package com.peltevel.smsbridge.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.peltevel.smsbridge.data.MessageWithTransaction

@Composable
internal fun LazyItemScope.TransactionItem(
    row: MessageWithTransaction,
    openId: MutableState<Long?>,
) {
    TransactionRow(row = row) { openId.value = row.message.id }
}
