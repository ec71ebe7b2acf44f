package com.peltevel.smsbridge.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.peltevel.smsbridge.data.MessageEntity
import com.peltevel.smsbridge.data.MessageRepository
import com.peltevel.smsbridge.data.TransactionEntity
import com.peltevel.smsbridge.parse.TxnType
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun TransactionsScreen(vm: MainViewModel, openId: MutableState<Long?>) {
    val id = openId.value
    // The detail replaces the list while a row is open; back returns to the list.
    if (id != null) {
        TransactionDetail(vm, id) { openId.value = null }
        return
    }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val rows = vm.transactions.collectAsStateWithLifecycle()
    val query by vm.query.collectAsStateWithLifecycle()
    val filter by vm.filter.collectAsStateWithLifecycle()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Transactions") },
                actions = {
                    IconButton(onClick = { scope.launch { exportTransactionsCsv(context, vm, rows) } }) {
                        Icon(Icons.Filled.Share, contentDescription = "Export CSV")
                    }
                },
            )
        },
    ) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        ) {
            item {
                OutlinedTextField(
                    value = query,
                    onValueChange = { vm.query.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Search") },
                    leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                    singleLine = true,
                )
            }
            item {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    MessageRepository.Filter.entries.forEach { f ->
                        FilterChip(selected = filter == f, onClick = { vm.filter.value = f }, label = { Text(f.label) })
                    }
                }
            }
            if (rows.value.isEmpty()) {
                item {
                    Text(
                        "No transactions",
                        Modifier.padding(vertical = 24.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            rows.value.groupBy { dayHeading(it.transaction?.occurredAt ?: it.message.receivedAt) }
                .forEach { (day, list) ->
                    item(key = "day $day") { DaySectionHeader(day) }
                    items(list, key = { it.message.id }) { TransactionItem(it, openId) }
                }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TransactionDetail(vm: MainViewModel, messageId: Long, onBack: () -> Unit) {
    val row by remember(messageId) { vm.transaction(messageId) }.collectAsState(null)
    BackHandler(onBack = onBack)
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Transaction") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            val r = row ?: return@Column
            SectionCard {
                SectionLabel(r.message.sender + " · " + formatDateTime(r.message.receivedAt))
                Text(r.message.body, style = MaterialTheme.typography.bodyMedium)
            }
            val t = r.transaction
            if (t != null) CategoriseForm(vm, t, onBack) else ManualForm(vm, r.message, onBack)
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CategoriseForm(vm: MainViewModel, t: TransactionEntity, onDone: () -> Unit) {
    val known by vm.knownCategories.collectAsStateWithLifecycle()
    var category by rememberSaveable(t.id) { mutableStateOf(t.category.orEmpty()) }
    var note by rememberSaveable(t.id) { mutableStateOf(t.note.orEmpty()) }
    var alsoRule by rememberSaveable(t.id) { mutableStateOf(false) }
    SectionCard {
        SectionLabel(t.type.label + " " + formatKes(t.amountCents))
        t.counterparty?.let { Text(it, style = MaterialTheme.typography.bodyLarge) }
        OutlinedTextField(
            value = category,
            onValueChange = { category = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Category") },
            singleLine = true,
        )
        if (known.isNotEmpty()) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                known.forEach { c -> SuggestionChip(onClick = { category = c }, label = { Text(c) }) }
            }
        }
        OutlinedTextField(
            value = note,
            onValueChange = { note = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Note") },
        )
        t.counterparty?.let { who ->
            Row(Modifier.clickable { alsoRule = !alsoRule }, verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = alsoRule, onCheckedChange = { alsoRule = it })
                Text("Also create a rule for $who")
            }
        }
        Button(onClick = {
            vm.categorise(t.id, category, note, alsoCreateRule = if (alsoRule) t.counterparty else null)
            onDone()
        }) { Text("Save") }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ManualForm(vm: MainViewModel, m: MessageEntity, onDone: () -> Unit) {
    var amount by rememberSaveable(m.id) { mutableStateOf("") }
    var counterparty by rememberSaveable(m.id) { mutableStateOf("") }
    var category by rememberSaveable(m.id) { mutableStateOf("") }
    var type by rememberSaveable(m.id) { mutableStateOf(TxnType.SENT) }
    // Shillings as typed, to whole cents.
    val cents = amount.toBigDecimalOrNull()?.movePointRight(2)?.toLong()
    SectionCard {
        SectionLabel("Not recognised")
        Text(
            "Enter the transaction this message describes.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        OutlinedTextField(
            value = amount,
            onValueChange = { amount = it.filter { c -> c.isDigit() || c == '.' } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Amount (KES)") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
        )
        OutlinedTextField(
            value = counterparty,
            onValueChange = { counterparty = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Counterparty") },
            singleLine = true,
        )
        OutlinedTextField(
            value = category,
            onValueChange = { category = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Category") },
            singleLine = true,
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TxnType.entries.forEach { FilterChip(selected = type == it, onClick = { type = it }, label = { Text(it.label) }) }
        }
        Button(
            onClick = {
                vm.createManual(
                    m.id, type, cents ?: 0L,
                    counterparty.trim().ifEmpty { null }, category.trim().ifEmpty { null }, m.receivedAt,
                )
                onDone()
            },
            enabled = cents != null && cents > 0,
        ) { Text("Create transaction") }
    }
}
