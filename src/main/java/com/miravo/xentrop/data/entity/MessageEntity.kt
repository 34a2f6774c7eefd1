/*
 * Defines the Room table of chat messages, one row per message, each tied to a conversation row
 * through conversation_id. Integer fields such as status, contentType and mediaDownloadStatus hold
 * raw values named by the companion constants, and direction holds one of its two strings. Media
 * fields keep a remote URL, a local path, a download state, an attempt count and a last failure
 * side by side on the same row.
 */
package com.miravo.xentrop.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Deleting a conversation row deletes all of its messages through the cascade. The conversation_id
 * index lets that cascade and per-conversation lookups avoid a full table scan. The mediaBatchId
 * index uses the property name because that field has no ColumnInfo rename.
 */
@Entity(
    tableName = "messages",
    foreignKeys = [
        androidx.room.ForeignKey(
            entity = ConversationEntity::class,
            parentColumns = ["id"],
            childColumns = ["conversation_id"],
            onDelete = androidx.room.ForeignKey.CASCADE
        )
    ],
    indices = [
        androidx.room.Index("conversation_id"),
        androidx.room.Index("created_at"),
        androidx.room.Index("mediaBatchId")
    ]
)
/**
 * Many properties map to columns with other names, for example timestamp to created_at and
 * mediaUrl to local_media_url, so SQL in queries must use the column names. Fields without
 * ColumnInfo, such as senderId and seqNum, keep their property names as columns. Being a data
 * class, a row is changed by copy and then written back.
 */
data class MessageEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "conversation_id")
    val conversationId: String,
    val senderId: String?,
    val content: String,
    @ColumnInfo(name = "content_type")
    val contentType: Int = 0, // 0: Text, 1: Image, 2: Video, 3: File, 4: Voice, 5: Location, 6: Contact, 7: Call
    val status: Int = 0,   // 0: Sending/Queued, 1: Sent, 2: Delivered, 3: Read, -1: Failed
    @ColumnInfo(name = "created_at")
    val timestamp: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "remote_ts")
    val serverTimestamp: Long? = null,
    val seqNum: Long = 0,
    @ColumnInfo(name = "read_at")
    val readAt: Long? = null,
    val isEdited: Boolean = false,
    @ColumnInfo(name = "edited_at")
    val editedAt: Long? = null,
    @ColumnInfo(name = "is_deleted")
    val isDeleted: Boolean = false,
    @ColumnInfo(name = "deleted_at")
    val deletedAt: Long? = null,
    @ColumnInfo(name = "is_view_once")
    val isViewOnce: Boolean = false,
    @ColumnInfo(name = "viewed_at")
    val viewedAt: Long? = null,
    @ColumnInfo(name = "reply_to_id")
    val replyToId: String? = null,
    val replyToContent: String? = null,
    val reactions: String? = null,
    @ColumnInfo(name = "local_media_url")
    val mediaUrl: String? = null,
    @ColumnInfo(name = "remote_media_url")
    val mediaRemoteUrl: String? = null,
    @ColumnInfo(name = "local_media_path")
    val mediaLocalPath: String? = null,
    val mediaDownloadStatus: Int = MEDIA_DOWNLOAD_NONE, // 0: None, 1: Remote Pending, 2: Local Ready, 3: Failed (Recoverable), 4: Unrecoverable
    @ColumnInfo(name = "remote_download_attempt_count")
    val mediaDownloadAttempts: Int = 0, // Failure count
    @ColumnInfo(name = "last_remote_download_attempt_at")
    val mediaDownloadLastAttemptAt: Long? = null, // Last attempt timestamp
    val mediaMimeType: String? = null,
    val mediaSize: Long? = null,
    @ColumnInfo(name = "attachment_width")
    val mediaWidth: Int? = null,
    @ColumnInfo(name = "attachment_height")
    val mediaHeight: Int? = null,
    @ColumnInfo(name = "attachment_duration_ms")
    val mediaDuration: Long? = null,
    @ColumnInfo(name = "voice_listened")
    val isVoiceListened: Boolean = false,
    val mediaBatchId: String? = null,
    // Rows without a sender are the user's own, so the direction follows senderId unless given.
    val direction: String = if (senderId == null) DIRECTION_OUTGOING else DIRECTION_INCOMING,
    @ColumnInfo(name = "local_only")
    val localOnly: Boolean = false,
    val attrs: String? = null,
    @ColumnInfo(name = "delivery_state")
    val deliveryState: Int = 0,
    @ColumnInfo(name = "payload_json")
    val payloadJson: String? = null,
    @ColumnInfo(name = "attachment_icon_glyph")
    val attachmentIconGlyph: String? = null,
    @ColumnInfo(name = "attachment_icon_bg_token")
    val attachmentIconBgToken: String? = null,
    @ColumnInfo(name = "local_thumbnail_path")
    val localThumbnailPath: String? = null,
    @ColumnInfo(name = "current_envelope_source")
    val currentEnvelopeSource: String? = null,
    @ColumnInfo(name = "current_envelope_platform")
    val currentEnvelopePlatform: String? = null,
    @ColumnInfo(name = "last_remote_download_failed_url")
    val lastRemoteDownloadFailedUrl: String? = null,
    @ColumnInfo(name = "last_remote_download_failed_url_at")
    val lastRemoteDownloadFailedUrlAt: Long? = null,
    @ColumnInfo(name = "is_remote_media_unrecoverable")
    val isRemoteMediaUnrecoverable: Boolean = false
) {
    // These values are what the database actually stores, so changing any of them changes the
    // meaning of rows already on disk.
    companion object {
        const val STATUS_QUEUED = 0
        /**
         * It shares the value 0 with STATUS_QUEUED, so the status column alone cannot tell a
         * queued message from one being sent.
         */
        const val STATUS_SENDING = 0
        const val STATUS_SENT = 1
        const val STATUS_DELIVERED = 2
        const val STATUS_READ = 3
        const val STATUS_FAILED = -1

        const val TYPE_TEXT = 0
        const val TYPE_IMAGE = 1
        const val TYPE_VIDEO = 2
        const val TYPE_FILE = 3
        const val TYPE_VOICE = 4
        const val TYPE_LOCATION = 5
        const val TYPE_CONTACT = 6
        const val TYPE_CALL = 7

        /**
         * These are the values of mediaDownloadStatus. isRemoteMediaUnrecoverable is a separate
         * column and is not set by this code when the status becomes 4.
         */
        const val MEDIA_DOWNLOAD_NONE = 0
        const val MEDIA_DOWNLOAD_REMOTE_PENDING = 1
        const val MEDIA_DOWNLOAD_LOCAL_READY = 2
        const val MEDIA_DOWNLOAD_FAILED_RECOVERABLE = 3
        const val MEDIA_DOWNLOAD_UNRECOVERABLE = 4

        /**
         * These are stored as text in the direction column. When no direction is passed, a null
         * senderId gives OUTGOING and any sender gives INCOMING.
         */
        const val DIRECTION_INCOMING = "INCOMING"
        const val DIRECTION_OUTGOING = "OUTGOING"
    }
}
