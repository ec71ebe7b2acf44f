package com.peltevel.smsbridge.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A locally-authored category rule: transactions matching [pattern] get [category].
 */
@Entity(tableName = "category_rules", indices = [Index("priority")])
data class RuleEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val pattern: String,
    val category: String,
    val priority: Int = 100,
    @ColumnInfo(name = "created_at") val createdAt: Long = System.currentTimeMillis(),
)
