/*
 * Room row for one queued outbound send, keyed by message id. It carries up to three payloads: an
 * inbox blob, a shared-mailbox blob, and a media file with its mailbox, upload kind and URL. Retry
 * bookkeeping sits alongside: a status string from the companion constants that starts as pending,
 * a retry count, the last error, the last attempt time and the next retry time. Ids starting with
 * the receipt prefix mark control envelopes.
 */
package com.miravo.xentrop.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Queued outbound envelopes with their retry state.
 * A row may carry an inbox blob, a shared-mailbox blob and/or a media file to upload.
 */
@Entity(
    tableName = "outbox_queue",
    indices = [
        Index("status"),
        Index("next_retry_at"),
        Index("created_at")
    ]
)
/**
 * The property names retryCount and lastAttemptAt differ from their column names, retries and
 * updated_at, so queries must use the column names.
 */
data class OutboxEntity(
    @PrimaryKey
    @ColumnInfo(name = "message_id")
    val id: String,

    @ColumnInfo(name = "inbox_blob")
    val inboxBlob: ByteArray?,

    @ColumnInfo(name = "inbox_mailbox")
    val inboxMailbox: String?,

    @ColumnInfo(name = "shared_blob")
    val sharedBlob: ByteArray?,

    @ColumnInfo(name = "shared_mailbox")
    val sharedMailbox: String?,

    @ColumnInfo(name = "relay_id")
    val relayId: String?,

    @ColumnInfo(name = "media_file_path")
    val mediaFilePath: String? = null,

    @ColumnInfo(name = "media_mailbox")
    val mediaMailbox: String? = null,

    @ColumnInfo(name = "media_upload_kind")
    val mediaUploadKind: String? = null,

    @ColumnInfo(name = "media_upload_url")
    val mediaUploadUrl: String? = null,

    @ColumnInfo(name = "status")
    val status: String = STATUS_PENDING,

    @ColumnInfo(name = "retries")
    val retryCount: Int = 0,

    @ColumnInfo(name = "last_error")
    val lastError: String? = null,

    @ColumnInfo(name = "created_at")
    val createdAt: Long = System.currentTimeMillis(),

    @ColumnInfo(name = "updated_at")
    val lastAttemptAt: Long? = null,

    // 0 makes a new entry due at once.
    @ColumnInfo(name = "next_retry_at")
    val nextRetryAt: Long? = 0L,

    @ColumnInfo(name = "conversation_id")
    val conversationId: String? = null
) {
    /**
     * An id of "receipt:abc" gives true, while a plain message id gives false.
     */
    val isControlEnvelope: Boolean
        get() = id.startsWith(RECEIPT_CONTROL_PREFIX)

    companion object {
        const val STATUS_PENDING = "PENDING"
        const val STATUS_SENDING = "SENDING"
        const val STATUS_SENT = "SENT"
        // Stored in the status column next to the three above, so this value must stay distinct from them.
        const val STATUS_FAILED = "FAILED"

        // Accepted values for mediaUploadKind.
        const val MEDIA_UPLOAD_S3 = "s3"
        const val MEDIA_UPLOAD_RELAY = "relay"

        const val RECEIPT_CONTROL_PREFIX = "receipt:"

        // Retry delay bounds in milliseconds: 2 seconds and 2 minutes.
        const val BASE_RETRY_DELAY_MS = 2000L
        const val MAX_RETRY_DELAY_MS = 120_000L
    }

    /**
     * Compares only the id, so two rows for one message are equal even when their blobs, status or
     * retry count differ, which affects sets and maps holding rows.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as OutboxEntity
        return id == other.id
    }

    /**
     * Hashes the id alone to stay consistent with equals.
     */
    override fun hashCode(): Int = id.hashCode()
}
