package com.peltevel.smsbridge.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface TransactionDao {
    @Insert
    suspend fun insert(transaction: TransactionEntity): Long

    @Update
    suspend fun update(transaction: TransactionEntity)

    @Query("SELECT * FROM transactions WHERE id = :id")
    suspend fun byId(id: Long): TransactionEntity?

    @Query("SELECT * FROM transactions WHERE mpesa_code = :code LIMIT 1")
    suspend fun byCode(code: String): TransactionEntity?

    @Query("SELECT * FROM transactions WHERE message_id = :messageId LIMIT 1")
    suspend fun byMessageId(messageId: Long): TransactionEntity?

    @Query("SELECT COUNT(*) FROM transactions")
    suspend fun count(): Int

    @Query("DELETE FROM transactions")
    suspend fun deleteAll()

    /**
     * Messages with their transaction, newest first. [pattern] is already wrapped in %; the filter
     * codes are MessageRepository.Filter's.
     */
    @Transaction
    @Query(
        """
        SELECT m.* FROM messages m LEFT JOIN transactions t ON t.message_id = m.id
        WHERE (:pattern IS NULL OR m.body LIKE :pattern OR m.sender LIKE :pattern
            OR t.counterparty LIKE :pattern OR t.category LIKE :pattern
            OR t.note LIKE :pattern OR t.mpesa_code LIKE :pattern)
        AND (:filterCode = 0
            OR (:filterCode = 1 AND t.id IS NOT NULL AND t.category IS NULL)
            OR (:filterCode = 2 AND t.type IN (:spendingTypes))
            OR (:filterCode = 3 AND t.type IN (:incomeTypes))
            OR (:filterCode = 4 AND t.id IS NULL))
        ORDER BY COALESCE(t.occurred_at, m.receivedAt) DESC, m.id DESC
        LIMIT :limit
        """,
    )
    fun search(
        pattern: String?,
        filterCode: Int,
        spendingTypes: List<String>,
        incomeTypes: List<String>,
        limit: Int,
    ): Flow<List<MessageWithTransaction>>

    @Transaction
    @Query("SELECT * FROM messages WHERE id = :messageId")
    fun messageWithTransaction(messageId: Long): Flow<MessageWithTransaction?>

    @Transaction
    @Query("SELECT * FROM messages ORDER BY receivedAt DESC")
    suspend fun allForExport(): List<MessageWithTransaction>

    /** Spending transactions without a category, newest first. */
    @Query("SELECT * FROM transactions WHERE category IS NULL AND type IN (:spendingTypes) ORDER BY occurred_at DESC LIMIT :limit")
    fun needsCategory(spendingTypes: List<String>, limit: Int): Flow<List<TransactionEntity>>

    @Query("SELECT COUNT(*) FROM transactions WHERE category IS NULL AND type IN (:spendingTypes)")
    fun needsCategoryCount(spendingTypes: List<String>): Flow<Int>

    @Query("SELECT COALESCE(SUM(amount_cents), 0) FROM transactions WHERE type IN (:types) AND occurred_at >= :from AND occurred_at < :to")
    fun sumSpending(types: List<String>, from: Long, to: Long): Flow<Long>

    @Query("SELECT COALESCE(SUM(amount_cents), 0) FROM transactions WHERE type IN (:types) AND occurred_at >= :from AND occurred_at < :to")
    fun sumIncome(types: List<String>, from: Long, to: Long): Flow<Long>

    @Query("SELECT COUNT(*) FROM transactions WHERE occurred_at >= :from AND occurred_at < :to")
    fun countBetween(from: Long, to: Long): Flow<Int>

    @Query(
        """
        SELECT category, SUM(amount_cents) AS totalCents, COUNT(*) AS count FROM transactions
        WHERE type IN (:types) AND occurred_at >= :from AND occurred_at < :to
        GROUP BY category ORDER BY totalCents DESC
        """,
    )
    fun spendingByCategory(types: List<String>, from: Long, to: Long): Flow<List<CategoryTotal>>

    @Query("SELECT DISTINCT category FROM transactions WHERE category IS NOT NULL ORDER BY category")
    fun knownCategories(): Flow<List<String>>

    /** The user's own edit: marks the row as categorised by hand when it sets a category. */
    @Query("UPDATE transactions SET category = :category, note = :note, category_manual = (:category IS NOT NULL), updated_at = :now WHERE id = :id")
    suspend fun setCategory(id: Long, category: String?, note: String?, now: Long = System.currentTimeMillis())

    /** Rows that rules may still categorise: no category, and none set by hand. */
    @Query("SELECT * FROM transactions WHERE category IS NULL AND category_manual = 0")
    suspend fun uncategorisedForRules(): List<TransactionEntity>

    @Query("UPDATE transactions SET category = :category, updated_at = :now WHERE id = :id")
    suspend fun setRuleCategory(id: Long, category: String, now: Long = System.currentTimeMillis())
}
