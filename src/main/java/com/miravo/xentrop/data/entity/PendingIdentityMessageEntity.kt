/*
 * Room row holding a received message envelope as raw JSON, with its blob id and message type,
 * parked until the identity conflict named by conflictId is resolved. Indexes on conflict id and
 * receipt time let a conflict's messages be fetched and ordered.
 */
package com.miravo.xentrop.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Incoming message payload that was quarantined behind a
 * pending identity conflict.
 */
@Entity(
    tableName = "pending_identity_messages",
    indices = [
        Index("conflict_id"),
        Index("received_at")
    ]
)
data class PendingIdentityMessageEntity(
    @PrimaryKey
    val id: String,

    @ColumnInfo(name = "conflict_id")
    val conflictId: String,

    @ColumnInfo(name = "blob_id")
    val blobId: String,

    @ColumnInfo(name = "message_type")
    val messageType: String,

    @ColumnInfo(name = "envelope_json")
    val envelopeJson: String,

    @ColumnInfo(name = "received_at")
    val receivedAt: Long = System.currentTimeMillis()
)
