package com.miravo.xentrop.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Deleting a conversation also deletes its messages, and inserting a message whose conversationId
 * matches no conversation row fails the foreign-key check. The conversationId index keeps that
 * cascade and per-conversation lookups from scanning the whole table.
 */
@Entity(
    tableName = "messages",
    foreignKeys = [
        androidx.room.ForeignKey(
            entity = ConversationEntity::class,
            parentColumns = ["id"],
            childColumns = ["conversationId"],
            onDelete = androidx.room.ForeignKey.CASCADE
        )
    ],
    indices = [
        androidx.room.Index("conversationId"),
        androidx.room.Index("timestamp"),
        androidx.room.Index("mediaBatchId")
    ]
)
/**
 * Default values are evaluated on each construction, so timestamp holds the local clock when the
 * object is built, not when the row is stored.
 */
data class MessageEntity(
    @PrimaryKey val id: String,
    val conversationId: String,
    val senderId: String?,
    val content: String,
    val contentType: Int = 0, // 0: Text, 1: Image, 2: Video, 3: File, 4: Voice, 5: Location, 6: Contact, 7: Call
    val status: Int = 0,   // 0: Sending/Queued, 1: Sent, 2: Delivered, 3: Read, -1: Failed
    val timestamp: Long = System.currentTimeMillis(),
    val serverTimestamp: Long? = null,
    val seqNum: Long = 0,
    val readAt: Long? = null,
    val isEdited: Boolean = false,
    val editedAt: Long? = null,
    val isDeleted: Boolean = false,
    val deletedAt: Long? = null,
    val isViewOnce: Boolean = false,
    val viewedAt: Long? = null,
    val replyToId: String? = null,
    val replyToContent: String? = null,
    val reactions: String? = null,
    val mediaUrl: String? = null,
    val mediaRemoteUrl: String? = null,
    val mediaLocalPath: String? = null,
    val mediaDownloadStatus: Int = MEDIA_DOWNLOAD_NONE, // 0: None, 1: Remote Pending, 2: Local Ready, 3: Failed (Recoverable), 4: Unrecoverable
    val mediaDownloadAttempts: Int = 0, // Failure count
    val mediaDownloadLastAttemptAt: Long? = null, // Last attempt timestamp
    val mediaMimeType: String? = null,
    val mediaSize: Long? = null,
    val mediaWidth: Int? = null,
    val mediaHeight: Int? = null,
    val mediaDuration: Long? = null,
    val isVoiceListened: Boolean = false,
    val mediaBatchId: String? = null
) {
    companion object {
        const val STATUS_QUEUED = 0
        /**
         * Shares the value 0 with STATUS_QUEUED, so a stored status cannot tell a queued message
         * from one being sent.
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

        const val MEDIA_DOWNLOAD_NONE = 0
        const val MEDIA_DOWNLOAD_REMOTE_PENDING = 1
        const val MEDIA_DOWNLOAD_LOCAL_READY = 2
        const val MEDIA_DOWNLOAD_FAILED_RECOVERABLE = 3
        const val MEDIA_DOWNLOAD_UNRECOVERABLE = 4
    }
}
