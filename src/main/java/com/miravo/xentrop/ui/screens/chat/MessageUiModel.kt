package com.miravo.xentrop.ui.screens.chat

/**
 * Display state for one chat message. Only id, content, timestamp, isFromMe and status are
 * required; every other field has a default. As a data class it compares by every field, so a copy
 * with any changed value, such as uploadProgress, is unequal.
 */
data class MessageUiModel(
    val id: String,
    val conversationId: String? = null,
    val content: String,
    val timestamp: Long,
    val isFromMe: Boolean,
    val status: MessageStatus,
    val type: MessageType = MessageType.TEXT,
    val mediaPath: String? = null,
    val mediaMimeType: String? = null,
    val mediaSize: Long? = null,
    val uploadProgress: Float? = null,
    val isEdited: Boolean = false,
    val isDeleted: Boolean = false,
    val isViewOnce: Boolean = false,
    val viewedAt: Long? = null,
    val replyToId: String? = null,
    val replyToContent: String? = null,
    val myReaction: String? = null,
    val peerReaction: String? = null,
    val mediaWidth: Int? = null,
    val mediaHeight: Int? = null,
    val mediaDuration: Long? = null,
    val mediaBatchId: String? = null,
    val isVoiceListened: Boolean = false,
    val readAt: Long? = null,
    /** Call log only — whether the call was a video call. */
    val callIsVideo: Boolean = false,
    /** Call log only — whether the call was incoming. */
    val callIsIncoming: Boolean = false,
    /** Call log only — status code of the call. */
    val callLogStatus: Int = 1,
    /** Call log only — call duration in seconds. */
    val callDurationSeconds: Long = 0
)
