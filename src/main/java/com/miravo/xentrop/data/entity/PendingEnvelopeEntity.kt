package com.miravo.xentrop.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An envelope kept for later delivery when it could not be sent at once.
 */
@Entity(tableName = "pending_envelopes")
data class PendingEnvelopeEntity(
    @PrimaryKey
    val id: String,
    val conversationId: String,
    val recipientRelayId: String?,
    val envelopeJson: String,
    val retryCount: Int = 0,
    val lastAttemptTimestamp: Long? = null,
    val createdAt: Long = System.currentTimeMillis()
)
