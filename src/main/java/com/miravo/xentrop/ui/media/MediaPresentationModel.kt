/*
 * Carries everything a media view needs for one message: the resolved path state, metadata,
 * labels, progress and precomputed action flags, as built by toMediaPresentationModel.
 */
package com.miravo.xentrop.ui.media

import com.miravo.xentrop.ui.screens.chat.MessageStatus
import com.miravo.xentrop.ui.screens.chat.MessageType

data class MediaPresentationModel(
    val messageId: String,
    val conversationId: String?,
    val mediaBatchId: String?,
    val type: MessageType,
    val pathState: MediaPathState,
    val displayPath: String?,
    val caption: String?,
    val mimeType: String?,
    val sizeBytes: Long?,
    val width: Int?,
    val height: Int?,
    val durationMs: Long?,
    val timestampMillis: Long,
    val timestampLabel: String,
    val senderLabel: String,
    val isFromMe: Boolean,
    val status: MessageStatus,
    val uploadProgress: Float?,
    val downloadProgress: Float?,
    val actions: MediaPresentationActions
) {
    /**
     * Recomputed from pathState on each read, using the same local-or-content-URI test the mapper
     * uses for the save, share and open flags.
     */
    val isReady: Boolean
        get() = pathState is MediaPathState.Local || pathState is MediaPathState.ContentUri

    val isVideo: Boolean
        get() = type == MessageType.VIDEO
}
