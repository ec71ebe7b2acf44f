/*
 * Reads and updates the messages table. Inserts ignore rows whose (sender, receivedAt, bodyHash)
 * already exists, pending() hands out PENDING rows oldest first, and markSent, markFailed or
 * recordAttempt record each delivery result. Flow queries re-emit whenever the table changes.
 */
package com.peltevel.smsbridge.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {

    /** Inserts a message; ignored if (sender, receivedAt, bodyHash) already exists. Returns row id or -1. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIgnore(message: MessageEntity): Long

    /**
     * Returns one row id per input, in order, with -1 for each duplicate skipped.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAllIgnore(messages: List<MessageEntity>): List<Long>

    @Query("SELECT * FROM messages WHERE sender = :sender AND receivedAt = :receivedAt AND bodyHash = :bodyHash LIMIT 1")
    suspend fun find(sender: String, receivedAt: Long, bodyHash: String): MessageEntity?

    @Query("SELECT * FROM messages WHERE status = 'PENDING' ORDER BY receivedAt ASC LIMIT :limit")
    suspend fun pending(limit: Int = 200): List<MessageEntity>

    /**
     * Clears lastError; attempts keeps its count.
     */
    @Query("UPDATE messages SET status = 'SENT', sentAt = :sentAt, lastError = NULL WHERE id = :id")
    suspend fun markSent(id: Long, sentAt: Long)

    /**
     * FAILED rows are left out of pending() until requeueFailed(); attempts grows with each
     * failure.
     */
    @Query("UPDATE messages SET status = 'FAILED', attempts = attempts + 1, lastError = :error WHERE id = :id")
    suspend fun markFailed(id: Long, error: String)

    /**
     * Counts a failure without changing status, so a PENDING row is returned by pending() again.
     */
    @Query("UPDATE messages SET attempts = attempts + 1, lastError = :error WHERE id = :id")
    suspend fun recordAttempt(id: Long, error: String)

    @Query("SELECT * FROM messages ORDER BY receivedAt DESC LIMIT :limit")
    fun recent(limit: Int = 50): Flow<List<MessageEntity>>

    /**
     * Null when no row has this id.
     */
    @Query("SELECT * FROM messages WHERE id = :id")
    suspend fun byId(id: Long): MessageEntity?

    @Query("SELECT COUNT(*) FROM messages WHERE status = :status")
    suspend fun countByStatus(status: MessageStatus): Int

    /**
     * Statuses with no rows are absent from the list, not reported as zero.
     */
    @Query("SELECT status, COUNT(*) AS count FROM messages GROUP BY status")
    fun statusCounts(): Flow<List<StatusCount>>

    /**
     * MAX over no rows is NULL, so this emits null until some message is SENT.
     */
    @Query("SELECT MAX(sentAt) FROM messages WHERE status = 'SENT'")
    fun lastSentAt(): Flow<Long?>

    /** Reset FAILED → PENDING. */
    @Query("UPDATE messages SET status = 'PENDING', lastError = NULL, attempts = 0 WHERE status = 'FAILED'")
    suspend fun requeueFailed(): Int

    /**
     * Loads every row at once, oldest first, with no limit.
     */
    @Query("SELECT * FROM messages ORDER BY receivedAt ASC")
    suspend fun all(): List<MessageEntity>

    @Query("DELETE FROM messages")
    suspend fun deleteAll()

    /** Receive timestamps of all messages from a sender. */
    @Query("SELECT receivedAt FROM messages WHERE sender = :sender")
    suspend fun receivedAtForSender(sender: String): List<Long>

    /**
     * Counts rows of every status.
     */
    @Query("SELECT COUNT(*) FROM messages")
    suspend fun count(): Int
}
