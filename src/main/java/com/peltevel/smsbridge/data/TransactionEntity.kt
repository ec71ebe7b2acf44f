package com.peltevel.smsbridge.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import com.peltevel.smsbridge.parse.TxnType

/** A transaction parsed from (or entered by hand for) one stored message. */
@Entity(
    tableName = "transactions",
    foreignKeys = [
        ForeignKey(
            entity = MessageEntity::class,
            parentColumns = ["id"],
            childColumns = ["message_id"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [
        Index(value = ["message_id"], unique = true),
        Index(value = ["mpesa_code"], unique = true),
        Index("occurred_at"),
        Index("category"),
    ],
)
data class TransactionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "message_id") val messageId: Long,
    val source: String,
    @ColumnInfo(name = "mpesa_code") val mpesaCode: String? = null,
    val type: TxnType,
    @ColumnInfo(name = "amount_cents") val amountCents: Long,
    @ColumnInfo(name = "fee_cents") val feeCents: Long = 0,
    val counterparty: String? = null,
    @ColumnInfo(name = "balance_after_cents") val balanceAfterCents: Long? = null,
    @ColumnInfo(name = "occurred_at") val occurredAt: Long,
    val category: String? = null,
    val note: String? = null,
    @ColumnInfo(name = "category_manual") val categoryManual: Boolean = false,
    @ColumnInfo(name = "created_at") val createdAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "updated_at") val updatedAt: Long = System.currentTimeMillis(),
) {
    val isSpending: Boolean get() = type.isSpending()
    val isIncome: Boolean get() = type.isIncome()
}
