package com.peltevel.smsbridge.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Pending category edit for the transaction identified by [mpesaCode], with its delivery state.
 */
@Entity(
    tableName = "category_updates",
    indices = [
        Index("mpesaCode"),
        Index("status"),
    ],
)
/**
 * mpesaCode is indexed but not unique, so several edits can queue for one transaction; status is
 * indexed for filtering by delivery state.
 */
data class CategoryUpdateEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val mpesaCode: String,
    val category: String? = null,
    val note: String? = null,
    val status: MessageStatus = MessageStatus.PENDING,
    val attempts: Int = 0,
    val lastError: String? = null,
    val sentAt: Long? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
)
