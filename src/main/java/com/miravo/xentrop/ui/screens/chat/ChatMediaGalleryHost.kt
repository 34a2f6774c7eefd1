/*
 * Turns a conversation's media messages into matching lists of message ids and viewer details,
 * then shows them in a full-screen or scrolling gallery. rememberChatMediaGalleryState runs during
 * composition and builds the ChatMediaGalleryState that both display functions read. The paths
 * list is passed through unchanged, while keys and info come from the messages in their given
 * order. ChatMediaGalleryHost prefers an explicit ChatMediaViewerRequest and otherwise builds one
 * from the state. Both display functions return whether they drew anything.
 */
package com.miravo.xentrop.ui.screens.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.miravo.xentrop.ui.components.MediaViewerInfo
import com.miravo.xentrop.ui.components.MessageStatus as ViewerMessageStatus
import com.miravo.xentrop.ui.components.TerraFullScreenGallery
import com.miravo.xentrop.ui.components.TerraMediaScrollGallery
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun rememberChatMediaGalleryState(
    mediaMessages: List<MessageUiModel>,
    mediaPaths: List<String>,
    conversationName: String?
): ChatMediaGalleryState {
    // Recomputed only when the messages or conversation name change; own messages get "You",
    // others the conversation name or "Unknown", and blank content becomes a null caption.
    val mediaEntryModels = remember(mediaMessages, conversationName) {
        mediaMessages.map { msg ->
            val key = msg.id
            val senderName = if (msg.isFromMe) "You" else (conversationName ?: "Unknown")
            key to MediaViewerInfo(
                senderName = senderName,
                timestamp = chatMediaGalleryTimestampFormat.format(Date(msg.timestamp)),
                caption = msg.content.takeIf { it.isNotBlank() },
                width = msg.mediaWidth,
                height = msg.mediaHeight,
                durationMs = msg.mediaDuration,
                mimeType = msg.mediaMimeType,
                isFromMe = msg.isFromMe,
                status = msg.status.toViewerStatus()
            )
        }
    }
    val mediaViewerKeys = remember(mediaEntryModels) { mediaEntryModels.map { it.first } }
    // Maps each message id to its position, e.g. ids [a, b] give {a=0, b=1}; with a duplicate id,
    // associate keeps the later index.
    val mediaViewerIndexById = remember(mediaViewerKeys) {
        mediaViewerKeys.withIndex().associate { it.value to it.index }
    }
    // Keys and info come from the same pairs, so index i in both always refers to the same
    // message.
    val mediaViewerInfo = remember(mediaEntryModels) { mediaEntryModels.map { it.second } }

    return ChatMediaGalleryState(
        paths = mediaPaths,
        keys = mediaViewerKeys,
        keyIndex = mediaViewerIndexById,
        info = mediaViewerInfo
    )
}

@Composable
fun ChatMediaGalleryHost(
    state: ChatMediaGalleryState,
    initialIndex: Int,
    request: ChatMediaViewerRequest?,
    onDismiss: () -> Unit
): Boolean {
    // A non-null request wins; otherwise a request is built only for non-empty paths and a
    // non-negative index, and the function returns false without drawing anything.
    val galleryRequest = request ?: state.takeIf { it.paths.isNotEmpty() && initialIndex >= 0 }?.let {
        ChatMediaViewerRequest(
            paths = state.paths,
            keys = state.keys,
            info = state.info,
            initialIndex = initialIndex.coerceIn(0, state.paths.size - 1)
        )
    } ?: return false

    TerraFullScreenGallery(
        mediaPaths = galleryRequest.paths,
        mediaKeys = galleryRequest.keys,
        initialIndex = galleryRequest.initialIndex.coerceIn(0, galleryRequest.paths.size - 1),
        onDismiss = onDismiss,
        mediaInfo = galleryRequest.info
    )
    return true
}

@Composable
fun ChatConversationMediaGallery(
    state: ChatMediaGalleryState,
    initialIndex: Int,
    title: String?,
    onDismiss: () -> Unit
): Boolean {
    // Returning false tells the caller nothing was drawn.
    if (initialIndex < 0 || state.paths.isEmpty()) return false

    TerraMediaScrollGallery(
        mediaPaths = state.paths,
        mediaKeys = state.keys,
        mediaInfo = state.info,
        initialIndex = initialIndex.coerceIn(0, state.paths.size - 1),
        contactName = title ?: "Media",
        onDismiss = onDismiss
    )
    return true
}

/**
 * Formatter created once with the default locale at initialization and shared by every call.
 */
private val chatMediaGalleryTimestampFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())

// Maps the chat's message status onto the status type used by the media viewer.
private fun MessageStatus.toViewerStatus(): ViewerMessageStatus = when (this) {
    MessageStatus.SENDING -> ViewerMessageStatus.SENDING
    MessageStatus.SENT -> ViewerMessageStatus.SENT
    MessageStatus.DELIVERED -> ViewerMessageStatus.DELIVERED
    MessageStatus.READ -> ViewerMessageStatus.READ
    MessageStatus.FAILED -> ViewerMessageStatus.FAILED
}
