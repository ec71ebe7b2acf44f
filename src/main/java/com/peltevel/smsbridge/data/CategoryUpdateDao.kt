/*
 * Stores the outgoing queue of category and note edits, keyed by M-Pesa code. merge folds a new
 * edit into any existing row and resets it to PENDING. pending lists the queue; markSent,
 * recordAttempt and markFailed update single rows by id, while requeueFailed puts failed rows
 * back.
 */
package com.peltevel.smsbridge.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface CategoryUpdateDao {
    /** Insert or replace. Re-categorising before a send replaces the queued edit (latest edit wins). */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(update: CategoryUpdateEntity): Long

    /** Merge: starting from the code's current row (if any), apply only the non-null fields. */
    @Transaction
    suspend fun merge(code: String, category: String?, note: String?): CategoryUpdateEntity {
        val prev = byCode(code)
        // Example: the existing row has category Food and note lunch; merge(code, null, "dinner")
        // keeps Food, sets the note to dinner, keeps createdAt, and resets status, attempts, error
        // and sentAt so the edit is sent again.
        val merged = CategoryUpdateEntity(
            id = prev?.id ?: 0,
            mpesaCode = code,
            category = category ?: prev?.category,
            note = note ?: prev?.note,
            status = MessageStatus.PENDING,
            attempts = 0,
            lastError = null,
            sentAt = null,
            createdAt = prev?.createdAt ?: System.currentTimeMillis(),
            updatedAt = System.currentTimeMillis(),
        )
        val id = upsert(merged)
        // When there was no earlier row, id 0 lets SQLite assign the key, and the row id returned
        // by upsert is copied into the result.
        return merged.copy(id = if (merged.id != 0L) merged.id else id)
    }

    @Query("SELECT * FROM category_updates WHERE mpesa_code = :code LIMIT 1")
    suspend fun byCode(code: String): CategoryUpdateEntity?

    /** Unsent queue, oldest first. */
    @Query("SELECT * FROM category_updates WHERE status = 'PENDING' ORDER BY updated_at ASC LIMIT :limit")
    suspend fun pending(limit: Int = 100): List<CategoryUpdateEntity>

    /** Category edits for these M-Pesa codes. */
    @Query("SELECT * FROM category_updates WHERE mpesa_code IN (:codes)")
    fun forCodes(codes: List<String>): Flow<List<CategoryUpdateEntity>>

    @Query("SELECT COUNT(*) FROM category_updates WHERE status = :status")
    suspend fun countByStatus(status: MessageStatus): Int

    @Query("SELECT * FROM category_updates ORDER BY updated_at DESC")
    suspend fun allOnce(): List<CategoryUpdateEntity>

    /**
     * attempts and last_error are left as they were.
     */
    @Query("UPDATE category_updates SET status = 'SENT', sent_at = :sentAt WHERE id = :id")
    suspend fun markSent(id: Long, sentAt: Long)

    /**
     * Only counts the attempt and stores the error; status stays as it was.
     */
    @Query("UPDATE category_updates SET attempts = attempts + 1, last_error = :error WHERE id = :id")
    suspend fun recordAttempt(id: Long, error: String)

    @Query("UPDATE category_updates SET status = 'FAILED', last_error = :error WHERE id = :id")
    suspend fun markFailed(id: Long, error: String)

    /**
     * Returns the number of rows changed.
     */
    @Query("UPDATE category_updates SET status = 'PENDING', attempts = 0, last_error = NULL WHERE status = 'FAILED'")
    suspend fun requeueFailed(): Int

    @Query("DELETE FROM category_updates")
    suspend fun deleteAll()

    /** Status counts in one query. */
    @Query("SELECT status, COUNT(*) AS count FROM category_updates GROUP BY status")
    fun statusCounts(): Flow<List<StatusCount>>
}
