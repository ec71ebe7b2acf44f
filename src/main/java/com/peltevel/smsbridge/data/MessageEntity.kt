package com.peltevel.smsbridge.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.security.MessageDigest

/**
 * A captured M-Pesa SMS and its delivery state.
 *
 * [bodyHash] + [sender] + [receivedAt] together identify a message for dedup. The unique index
 * over (sender, receivedAt, bodyHash) means re-ingesting the same SMS never creates a row twice:
 * insert uses OnConflictStrategy.IGNORE.
 */
@Entity(
    tableName = "messages",
    indices = [
        Index(value = ["sender", "receivedAt", "bodyHash"], unique = true),
        Index("status"),
    ],
)
/**
 * bodyHash defaults from body; a row built with an explicit bodyHash is deduplicated on that value
 * instead.
 */
data class MessageEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sender: String,
    val body: String,
    val receivedAt: Long,
    val bodyHash: String = hashBody(body),
    val status: MessageStatus = MessageStatus.PENDING,
    val attempts: Int = 0,
    val lastError: String? = null,
    val sentAt: Long? = null,
    val createdAt: Long = System.currentTimeMillis(),
) {
    companion object {
        /**
         * Lowercase hex SHA-256, always 64 characters; toByteArray encodes as UTF-8, so equal
         * bodies hash equally on every device.
         */
        fun hashBody(body: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
            return digest.digest(body.toByteArray()).joinToString("") { "%02x".format(it) }
        }
    }
}
