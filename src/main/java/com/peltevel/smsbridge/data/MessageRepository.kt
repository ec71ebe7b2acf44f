package com.peltevel.smsbridge.data

import com.peltevel.smsbridge.domain.TransactionIngest
import com.peltevel.smsbridge.parse.TxnType
import kotlinx.coroutines.flow.Flow

/**
 * Single source of truth for captured messages and the transactions derived from
 * them.
 *
 * Ingest: [storeAll]/[store] persist the raw message and then run it through
 * [TransactionIngest], which parses it into a structured transaction. Raw
 * messages and category corrections are kept in local send queues.
 */
class MessageRepository(
    private val db: AppDatabase,
    private val ingest: TransactionIngest = TransactionIngest(db),
    /**
     * Whether sync is on. Category corrections are only queued for sending
     * while it is.
     */
    private val syncEnabled: () -> Boolean = { false },
) {
    // Each access asks the database for the DAO again, and no DAO is held in a field.
    private val dao get() = db.messageDao()
    private val updates get() = db.categoryUpdateDao()
    private val txns get() = db.transactionDao()
    private val rules get() = db.ruleDao()

    // Type names counted as money out / money in by totals and filters.
    private val spendingTypes = TxnType.entries.filter { it.isSpending() }.map { it.name }
    // Both type lists are computed once from the enum flags and reused by every query.
    private val incomeTypes = TxnType.entries.filter { it.isIncome() }.map { it.name }

    /**
     * Insert a freshly captured message and run it through parsing.
     * Returns the stored entity, or null if it was a duplicate (dedupe).
     */
    suspend fun store(sender: String, body: String, receivedAt: Long): Stored? {
        val entity = MessageEntity(
            sender = sender.trim(),
            body = body,
            receivedAt = receivedAt,
        )
        // Room returns -1 for a row skipped by the ignore-on-conflict insert, so a duplicate is
        // never parsed a second time.
        val id = dao.insertIgnore(entity)
        if (id == -1L) return null
        // The row id is copied in so that the parsed transaction links to the stored message.
        val saved = entity.copy(id = id)
        val ing = ingest.ingest(saved)
        return Stored(saved, ing.transaction)
    }

    /** Bulk insert; each new row is parsed. Returns how many were new. */
    suspend fun storeAll(messages: List<MessageEntity>): Int {
        val ids = dao.insertAllIgnore(messages)
        var inserted = 0
        // The returned ids are in the same order as the messages, so index i maps each id back to
        // its message. Only rows that were actually inserted get parsed.
        ids.forEachIndexed { i, id ->
            if (id != -1L) {
                inserted++
                ingest.ingest(messages[i].copy(id = id))
            }
        }
        return inserted
    }

    // --- Raw-message upload queue ---------------------------------------
    suspend fun pending(limit: Int = 200) = dao.pending(limit)
    suspend fun markSent(id: Long, at: Long = System.currentTimeMillis()) = dao.markSent(id, at)
    suspend fun markFailed(id: Long, error: String) = dao.markFailed(id, error)
    suspend fun recordAttempt(id: Long, error: String) = dao.recordAttempt(id, error)
    // This returns the combined number of requeued rows from both the message and the
    // category-update queues.
    suspend fun requeueFailed(): Int = dao.requeueFailed() + updates.requeueFailed()

    suspend fun countByStatus(status: MessageStatus): Int = dao.countByStatus(status)
    fun statusCounts(): Flow<List<StatusCount>> = dao.statusCounts()
    fun lastSentAt(): Flow<Long?> = dao.lastSentAt()
    fun recent(limit: Int = 50): Flow<List<MessageEntity>> = dao.recent(limit)

    suspend fun receivedAtForSender(sender: String): List<Long> = dao.receivedAtForSender(sender)

    // --- Category-update queue -------------------------------------------
    suspend fun queueCategoryUpdate(code: String, category: String?, note: String?) =
        updates.merge(code, category, note)
    suspend fun pendingUpdates(limit: Int = 100) = updates.pending(limit)
    suspend fun markUpdateSent(id: Long, at: Long = System.currentTimeMillis()) = updates.markSent(id, at)
    suspend fun markUpdateFailed(id: Long, error: String) = updates.markFailed(id, error)
    suspend fun recordUpdateAttempt(id: Long, error: String) = updates.recordAttempt(id, error)
    suspend fun countUpdatesByStatus(status: MessageStatus) = updates.countByStatus(status)
    fun updateStatusCounts(): Flow<List<StatusCount>> = updates.statusCounts()
    fun updatesForCodes(codes: List<String>): Flow<List<CategoryUpdateEntity>> = updates.forCodes(codes)

    // --- Transactions ----------------------------------------------------
    fun search(query: String?, filter: Filter, limit: Int = 300): Flow<List<MessageWithTransaction>> =
        txns.search(query?.trim()?.takeIf { it.isNotEmpty() }?.let { "%${it.replace("%", "")}%" }, filter.code, spendingTypes, incomeTypes, limit)

    fun messageWithTransaction(messageId: Long): Flow<MessageWithTransaction?> =
        txns.messageWithTransaction(messageId)

    fun needsCategory(limit: Int = 5): Flow<List<TransactionEntity>> =
        txns.needsCategory(spendingTypes, limit)

    fun needsCategoryCount(): Flow<Int> = txns.needsCategoryCount(spendingTypes)

    fun sumSpending(from: Long, to: Long): Flow<Long> = txns.sumSpending(spendingTypes, from, to)
    fun sumIncome(from: Long, to: Long): Flow<Long> = txns.sumIncome(incomeTypes, from, to)
    fun countBetween(from: Long, to: Long): Flow<Int> = txns.countBetween(from, to)

    fun spendingByCategory(from: Long, to: Long): Flow<List<CategoryTotal>> =
        txns.spendingByCategory(spendingTypes, from, to)

    fun knownCategories(): Flow<List<String>> = txns.knownCategories()

    /** The parsed record for a transaction code. */
    suspend fun transactionByCode(code: String): TransactionEntity? = txns.byCode(code)

    suspend fun allForExport(): List<MessageWithTransaction> = txns.allForExport()

    /**
     * Assign/clear the user's category when categorising by transaction id.
     * A blank category keeps the existing one. When sync is on and the
     * transaction has a code, an update is also queued by that code.
     * Returns false when no transaction has the id.
     */
    suspend fun categorise(transactionId: Long, category: String?, note: String?): Boolean {
        val t = txns.byId(transactionId) ?: return false
        // A blank or whitespace-only category becomes null, and the effective category then falls
        // back to the existing one.
        val cleanCat = category?.trim()?.takeIf { it.isNotEmpty() }
        val cleanNote = note?.trim()?.takeIf { it.isNotEmpty() }
        val effective = cleanCat ?: t.category
        // A null note (none given) keeps the transaction's note. A blank note is stored as null, so
        // passing a blank note clears any earlier note.
        txns.setCategory(t.id, effective, if (note == null) t.note else cleanNote)
        val code = t.mpesaCode
        // The queued update carries only what the caller supplied, not the fallback category.
        // Transactions without a code are never queued.
        if (syncEnabled() && code != null) updates.merge(code, cleanCat, cleanNote)
        return true
    }

    /**
     * Categorise by transaction code. If a local row has the code it is
     * categorised via [categorise]; otherwise, when sync is on, an update is
     * queued by code alone.
     * Returns true when a local row was updated.
     */
    suspend fun categoriseByCode(code: String, category: String?, note: String?): Boolean {
        val t = txns.byCode(code)
        if (t != null) return categorise(t.id, category, note)
        // No local row: the queued update is the whole effect. Blank values are dropped, as by id.
        if (syncEnabled()) {
            updates.merge(code, category?.trim()?.takeIf { it.isNotEmpty() }, note?.trim()?.takeIf { it.isNotEmpty() })
        }
        return false
    }

    /**
     * Create a transaction by hand for a stored message. Returns the new row id,
     * or -1 when the message doesn't exist.
     */
    suspend fun createManual(
        messageId: Long,
        type: TxnType,
        amountCents: Long,
        counterparty: String?,
        category: String?,
        occurredAt: Long,
    ): Long {
        val m = dao.byId(messageId) ?: return -1L
        val t = TransactionEntity(
            messageId = m.id,
            source = if (m.sender.equals("MPESA", true)) "mpesa" else m.sender.lowercase(),
            type = type,
            amountCents = amountCents,
            counterparty = counterparty,
            occurredAt = occurredAt,
            category = category,
            note = "entered manually",
            categoryManual = category != null,
        )
        return txns.insert(t)
    }

    // --- Rules -----------------------------------------------------------
    fun rules(): Flow<List<RuleEntity>> = rules.all()
    suspend fun saveRule(rule: RuleEntity): Long = rules.upsert(rule)
    suspend fun deleteRule(id: Long) = rules.delete(id)

    /** Apply every active rule to uncategorised transactions.  Returns count updated. */
    suspend fun applyRules(): Int = ingest.applyRulesToUncategorised()

    /** Force re-parse of all stored messages with the current parser. */
    suspend fun reparseAll(): Pair<Int, Int> = ingest.reparseAll()

    /**
     * One-shot migration: when the transaction table is empty but messages are
     * present, re-parse them and adopt legacy category updates.
     */
    suspend fun migrateIfNeeded() {
        // This only runs while no transactions exist. Once a re-parse produces any row, later
        // calls do nothing.
        if (txns.count() == 0 && dao.count() > 0) {
            // The re-parse runs first so that transaction rows exist before legacy updates are
            // adopted.
            ingest.reparseAll()
            ingest.adoptLegacyCategoryUpdates()
        }
    }

    /** Wipe local data (messages, queued updates, transactions). */
    suspend fun clearLocalData() {
        // Transactions point at messages through messageId, so they are deleted before the
        // messages.
        txns.deleteAll()
        updates.deleteAll()
        dao.deleteAll()
    }

    data class Stored(val message: MessageEntity, val transaction: TransactionEntity?)

    /** Transaction-list filter modes. */
    enum class Filter(val code: Int, val label: String) {
        /**
         * The code, not the ordinal, is what the search query receives, so these values must stay
         * stable.
         */
        ALL(0, "All"),
        UNCATEGORISED(1, "Uncategorised"),
        SPENDING(2, "Money out"),
        INCOME(3, "Money in"),
        UNPARSED(4, "Unparsed"),
    }
}
