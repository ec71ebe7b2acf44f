package com.peltevel.smsbridge.data

import androidx.room.Embedded
import androidx.room.Relation

/** Message joined with its parsed transaction. */
data class MessageWithTransaction(
    @Embedded val message: MessageEntity,
    @Relation(parentColumn = "id", entityColumn = "message_id")
    val transaction: TransactionEntity?,
)
