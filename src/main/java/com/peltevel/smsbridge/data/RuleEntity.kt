package com.peltevel.smsbridge.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A locally-authored category rule: transactions matching [pattern] get [category].
 */
@Entity(tableName = "category_rules")
data class RuleEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val pattern: String,
    val category: String,
    val priority: Int = 100,
    val createdAt: Long = System.currentTimeMillis(),
)
