package com.peltevel.smsbridge.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Pending category edit for the transaction identified by [mpesaCode], with its delivery state.
 */
@Entity(
    tableName = "category_updates",
    indices = [
        Index(value = ["mpesa_code"], unique = true),
        Index("status"),
    ],
)
/**
 * mpesaCode is unique, so one edit queues per transaction (the REPLACE upsert relies on it); status
 * is indexed for filtering by delivery state.
 */
data class CategoryUpdateEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "mpesa_code") val mpesaCode: String,
    val category: String? = null,
    val note: String? = null,
    val status: MessageStatus = MessageStatus.PENDING,
    val attempts: Int = 0,
    @ColumnInfo(name = "last_error") val lastError: String? = null,
    @ColumnInfo(name = "sent_at") val sentAt: Long? = null,
    @ColumnInfo(name = "created_at") val createdAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "updated_at") val updatedAt: Long = System.currentTimeMillis(),
)
