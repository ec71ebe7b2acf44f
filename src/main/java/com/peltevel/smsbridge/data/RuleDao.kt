/*
 * Stores category rules; both reads list them by priority, lower values first, with ties broken by
 * id.
 */
package com.peltevel.smsbridge.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface RuleDao {
    /**
     * With REPLACE, a rule carrying an existing id overwrites that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(rule: RuleEntity): Long

    @Query("DELETE FROM category_rules WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("SELECT * FROM category_rules ORDER BY priority ASC, id ASC")
    fun all(): Flow<List<RuleEntity>>

    @Query("SELECT * FROM category_rules ORDER BY priority ASC, id ASC")
    suspend fun allOnce(): List<RuleEntity>
}
