/*
 * Turns repository queries, WorkManager backfill status and permission checks into StateFlows for
 * the main screen, and sends user actions on to the repository, settings and SyncScheduler.
 * Read-only data starts as a repository Flow, is combined or mapped, and is then shared through
 * the private state helper with a fallback value. The query and filter flows feed the transaction
 * search, and dismissedBackfillId hides a backfill result the user has dismissed. Property
 * initializers run in declaration order, so the time bounds must stay above overview, which reads
 * them.
 */
package com.peltevel.smsbridge.ui

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.PowerManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.peltevel.smsbridge.SmsBridgeApp
import com.peltevel.smsbridge.data.MessageRepository
import com.peltevel.smsbridge.data.MessageStatus
import com.peltevel.smsbridge.data.MessageWithTransaction
import com.peltevel.smsbridge.data.RuleEntity
import com.peltevel.smsbridge.data.StatusCount
import com.peltevel.smsbridge.data.TransactionEntity
import com.peltevel.smsbridge.export.CsvExporter
import com.peltevel.smsbridge.notify.TransactionNotifier
import com.peltevel.smsbridge.parse.TxnType
import com.peltevel.smsbridge.settings.Settings
import com.peltevel.smsbridge.sync.SyncScheduler
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The cast throws ClassCastException if the Application is not SmsBridgeApp.
     */
    private val app = application as SmsBridgeApp
    /**
     * A getter, so each use reads app.repository again instead of holding a copy.
     */
    private val repo get() = app.repository
    private val workManager = WorkManager.getInstance(app)
    private val zone: ZoneId = ZoneId.systemDefault()

    val settings: StateFlow<Settings> = app.settings.state

    init {
        // Run any pending data migration; failures are swallowed.
        viewModelScope.launch { runCatching { repo.migrateIfNeeded() } }
    }

    // Time windows are fixed for the day/month, interpreted in the user's zone.
    private val today = LocalDate.now(zone)
    private val startOfToday = today.atStartOfDay(zone).toInstant().toEpochMilli()
    private val startOfTomorrow = today.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
    /**
     * Example: on 15 March, startOfMonth is 1 March at midnight and startOfLastMonth is 1 February
     * at midnight, so the two monthly ranges share startOfMonth as their boundary.
     */
    private val startOfMonth = today.withDayOfMonth(1).atStartOfDay(zone).toInstant().toEpochMilli()
    private val startOfLastMonth = today.withDayOfMonth(1).minusMonths(1)
        .atStartOfDay(zone).toInstant().toEpochMilli()
    /**
     * Open upper bound: the month-to-date sums also take in rows with future timestamps.
     */
    private val farFuture = Long.MAX_VALUE

    /**
     * The six sums are grouped into two Triples so the outer combine needs only four typed flows.
     * Nothing is emitted until every source has emitted once, so Overview() is shown until then.
     */
    val overview: StateFlow<Overview> = (
        combine(
            combine(
                repo.countBetween(startOfToday, startOfTomorrow),
                repo.sumSpending(startOfToday, startOfTomorrow),
                repo.sumIncome(startOfToday, startOfTomorrow),
            ) { tc, ts, ti -> Triple(tc, ts, ti) },
            combine(
                repo.sumSpending(startOfMonth, farFuture),
                repo.sumSpending(startOfLastMonth, startOfMonth),
                repo.sumIncome(startOfMonth, farFuture),
            ) { ms, ps, mi -> Triple(ms, ps, mi) },
            repo.spendingByCategory(startOfMonth, farFuture),
            repo.needsCategoryCount(),
        ) { day, month, cats, needs ->
            Overview(
                day.first, day.second, day.third,
                month.first, month.second, month.third,
                cats, needs,
            )
        }).state(
        Overview(),
    )

    /** Transactions that still lack a category, for the prompt. */
    val needsCategory: StateFlow<List<TransactionEntity>> =
        repo.needsCategory(5).state(emptyList())

    /**
     * Each status missing from the grouped rows counts as 0, so an empty table gives Counts(0, 0,
     * 0).
     */
    val counts: StateFlow<Counts> = repo.statusCounts()
        .map { rows ->
            Counts(
                rows.countOf(MessageStatus.PENDING),
                rows.countOf(MessageStatus.SENT),
                rows.countOf(MessageStatus.FAILED),
            )
        }
        .state(Counts())

    val updateCounts: StateFlow<Counts> = repo.updateStatusCounts()
        .map { rows ->
            Counts(
                rows.countOf(MessageStatus.PENDING),
                rows.countOf(MessageStatus.SENT),
                rows.countOf(MessageStatus.FAILED),
            )
        }
        .state(Counts())

    // History search/filter state.
    val query = MutableStateFlow("")
    val filter = MutableStateFlow(MessageRepository.Filter.ALL)

    /**
     * combine emits when either the query or the filter changes, and flatMapLatest then cancels
     * the previous search. Typing each character starts a new search.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val transactions: StateFlow<List<MessageWithTransaction>> =
        combine(query, filter) { q, f -> q to f }
            .flatMapLatest { (q, f) -> repo.search(q, f) }
            .state(emptyList())

    val knownCategories: StateFlow<List<String>> = repo.knownCategories().state(emptyList())
    val rules: StateFlow<List<RuleEntity>> = repo.rules().state(emptyList())
    /**
     * Null until saveRule or applyRules stores what repo.applyRules returns. categorise and
     * reparseAll run the rules without storing it.
     */
    private val _lastRuleRun = MutableStateFlow<Int?>(null)
    val lastRuleRun: StateFlow<Int?> = _lastRuleRun

    // --- Permissions ---------------------------------------------------------

    private val _permissions = MutableStateFlow(readPermissions())
    val permissions: StateFlow<PermissionState> = _permissions

    /**
     * Nothing else updates _permissions, so grant changes made outside the app show only after
     * this is called.
     */
    fun refreshPermissions() { _permissions.value = readPermissions() }

    private fun readPermissions(): PermissionState {
        // SMS access counts as granted only when both RECEIVE_SMS and READ_SMS are granted.
        val sms = listOf(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS)
            .all { ContextCompat.checkSelfPermission(app, it) == PackageManager.PERMISSION_GRANTED }
        // If the service is null, the battery-optimisation flag is false.
        val power = app.getSystemService(PowerManager::class.java)
        return PermissionState(
            sms,
            power?.isIgnoringBatteryOptimizations(app.packageName) == true,
            TransactionNotifier.canPost(app),
        )
    }

    // --- History backfill from the inbox -------------------------------------

    /** Id of a finished backfill that the user has dismissed, so its
     *  terminal state isn't shown again. */
    private val dismissedBackfillId = MutableStateFlow<UUID?>(null)

    /**
     * An empty list of unique-work infos maps to Idle. Otherwise the info with the highest
     * runAttemptCount is shown.
     */
    val backfill: StateFlow<BackfillState> =
        workManager.getWorkInfosForUniqueWorkFlow("backfill-inbox")
            .map { list ->
                val info = list.maxByOrNull { it.runAttemptCount } ?: return@map BackfillState.Idle
                toBackfillState(info)
            }
            .state(BackfillState.Idle)

    private fun toBackfillState(info: WorkInfo): BackfillState {
        // A dismissed run stays hidden even while WorkManager still keeps its info.
        if (info.id == dismissedBackfillId.value) return BackfillState.Idle
        // Finished work reports in outputData and running work in progress. Any missing key reads
        // as 0, and the "inserted" key fills the imported count.
        val data = if (info.state.isFinished) info.outputData else info.progress
        val total = data.getInt("total", 0)
        val scanned = data.getInt("scanned", 0)
        val matched = data.getInt("matched", 0)
        val imported = data.getInt("inserted", 0)
        return when (info.state) {
            // ENQUEUED and BLOCKED are also shown as Running, using whatever progress has been
            // published so far.
            WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING, WorkInfo.State.BLOCKED ->
                BackfillState.Running(total, scanned, matched, imported)
            WorkInfo.State.SUCCEEDED -> BackfillState.Done(scanned, matched, imported)
            // If the worker gave no error string, a generic message is used.
            WorkInfo.State.FAILED -> BackfillState.Failed(
                data.getString("error") ?: "Import failed"
            )
            // A cancelled import goes back to Idle, with no result shown.
            WorkInfo.State.CANCELLED -> BackfillState.Idle
        }
    }

    /**
     * The dismissal is cleared first so that the new run's state is not hidden.
     */
    fun importOldMessages(sinceMillis: Long) {
        dismissedBackfillId.value = null
        SyncScheduler.enqueueBackfill(app, sinceMillis)
    }

    fun dismissBackfillResult() = viewModelScope.launch(Dispatchers.IO) {
        // Snapshot the current work's id, then prune so nothing is left to show again. The future's
        // get() blocks, so this runs off the main thread.
        dismissedBackfillId.value =
            workManager.getWorkInfosForUniqueWork("backfill-inbox").get()
                .firstOrNull()?.id
        // pruneWork removes eligible finished work of every kind, not only this backfill.
        workManager.pruneWork()
    }

    // --- Actions -------------------------------------------------------------

    fun transaction(messageId: Long): Flow<MessageWithTransaction?> = repo.messageWithTransaction(messageId)

    /**
     * @param alsoCreateRule when non-null, also save a rule matching this text
     *   literally to the given category, then re-apply the rules.
     */
    fun categorise(
        transactionId: Long,
        category: String?,
        note: String?,
        alsoCreateRule: String? = null,
    ) = viewModelScope.launch {
        // The category is stored as given. Only the rule below uses the trimmed value.
        repo.categorise(transactionId, category, note)
        val trimmed = category?.trim()
        // A rule is made only when rule text is given and the category is not blank after
        // trimming.
        if (alsoCreateRule != null && !trimmed.isNullOrEmpty()) {
            // Regex.escape makes the text match literally, so "Shop (A)" matches its parentheses
            // instead of forming a group.
            repo.saveRule(RuleEntity(pattern = Regex.escape(alsoCreateRule), category = trimmed))
            repo.applyRules()
        }
        // Upload the change when a webhook is configured.
        if (app.settings.current.isConfigured) SyncScheduler.enqueueUpload(app)
    }

    fun createManual(
        messageId: Long,
        type: TxnType,
        amountCents: Long,
        counterparty: String?,
        category: String?,
        occurredAt: Long,
    ) = viewModelScope.launch {
        // Only writes the record. Unlike categorise, it queues no upload.
        repo.createManual(messageId, type, amountCents, counterparty, category, occurredAt)
    }

    fun saveRule(pattern: String, category: String, priority: Int = 100, id: Long = 0) =
        viewModelScope.launch {
            // The pattern and category are trimmed before saving. The rules are then run again so
            // existing transactions pick up the change.
            repo.saveRule(RuleEntity(id, pattern.trim(), category.trim(), priority))
            _lastRuleRun.value = repo.applyRules()
        }

    fun deleteRule(id: Long) = viewModelScope.launch { repo.deleteRule(id) }

    fun applyRules() = viewModelScope.launch { _lastRuleRun.value = repo.applyRules() }

    fun reparseAll() = viewModelScope.launch {
        // Re-parsing runs before the rules so the rules apply to the newly parsed fields.
        repo.reparseAll()
        repo.applyRules()
    }

    fun retryFailed() = viewModelScope.launch {
        // An upload is queued only when at least one message was requeued.
        if (repo.requeueFailed() > 0) SyncScheduler.enqueueUpload(app)
    }

    fun syncNow() {
        SyncScheduler.enqueueUpload(app)
    }

    fun saveSettings(
        url: String,
        token: String,
        senders: List<String>,
        quickCategories: List<String>,
        notifyReceived: Boolean,
    ) {
        app.settings.setWebhookUrl(url)
        app.settings.setToken(token)
        app.settings.setAllowedSenders(senders)
        app.settings.setQuickCategories(quickCategories)
        app.settings.setNotifyReceived(notifyReceived)
        // isConfigured is read only after all five setters have run.
        if (app.settings.current.isConfigured) syncNow()
    }

    fun clearLocalData() = viewModelScope.launch { repo.clearLocalData() }

    suspend fun exportCsv(rows: List<MessageWithTransaction>?): Intent {
        // Null rows means export everything, and the file name then gets the "-all" suffix. The
        // date part is LocalDate's ISO yyyy-MM-dd text in the user's zone.
        val data = rows ?: repo.allForExport()
        val date = LocalDate.now(zone)
        val scope = if (rows == null) "-all" else ""
        return CsvExporter.shareIntent(app, CsvExporter.build(data, zone), "wapipesa-$date$scope.csv")
    }

    private fun List<StatusCount>.countOf(status: MessageStatus): Int {
        // Uses the first row with that status, or 0 when there is none.
        return firstOrNull { it.status == status }?.count ?: 0
    }

    /**
     * Upstream collection stays alive for 5 seconds after the last subscriber leaves, so a brief
     * gap such as a screen rotation does not restart the queries.
     */
    private fun <T> Flow<T>.state(initial: T): StateFlow<T> =
        stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), initial)
}
