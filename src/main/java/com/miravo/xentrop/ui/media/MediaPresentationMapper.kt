/*
 * Maps a chat message to a MediaPresentationModel. It first sorts the raw media path into a
 * MediaPathState by prefix, checking storage through MediaUrlCodec only for absolute and file:
 * paths. Readiness and the allowed actions then follow from that state, the sender side and the
 * message status. A separate builder groups already-mapped models into an album.
 */
package com.miravo.xentrop.ui.media

import com.miravo.xentrop.service.media.MediaUrlCodec
import com.miravo.xentrop.ui.screens.chat.MessageStatus
import com.miravo.xentrop.ui.screens.chat.MessageType
import com.miravo.xentrop.ui.screens.chat.MessageUiModel

/**
 * Upload progress defaults to the message's own value, but download progress defaults to null, so
 * remote paths resolve as pending or permanently failed.
 */
fun MessageUiModel.toMediaPresentationModel(
    timestampLabel: String,
    senderLabel: String,
    uploadProgress: Float? = this.uploadProgress,
    downloadProgress: Float? = null
): MediaPresentationModel {
    val mediaPathState = resolveMediaPathState(
        rawPath = mediaPath,
        isFromMe = isFromMe,
        downloadProgress = downloadProgress
    )
    // Only local and content-URI states count as ready, and readiness alone gates save, share and
    // open.
    val isReady = mediaPathState is MediaPathState.Local || mediaPathState is MediaPathState.ContentUri
    // Retry covers recoverable failures and unfetched incoming remote media; an outgoing message
    // with status FAILED also gets canRetry below, even when its path resolves to Local.
    val canRetry = mediaPathState is MediaPathState.FailedRecoverable || (!isFromMe && mediaPathState is MediaPathState.RemotePending)
    return MediaPresentationModel(
        messageId = id,
        conversationId = conversationId,
        mediaBatchId = mediaBatchId,
        type = type,
        pathState = mediaPathState,
        displayPath = when (mediaPathState) {
            is MediaPathState.Local -> mediaPathState.path
            is MediaPathState.ContentUri -> mediaPathState.uri
            else -> mediaPath
        },
        caption = content?.takeIf { it.isNotBlank() },
        mimeType = mediaMimeType,
        sizeBytes = mediaSize,
        width = mediaWidth,
        height = mediaHeight,
        durationMs = mediaDuration,
        timestampMillis = timestamp,
        timestampLabel = timestampLabel,
        senderLabel = senderLabel,
        isFromMe = isFromMe,
        status = status,
        uploadProgress = uploadProgress,
        downloadProgress = downloadProgress,
        actions = MediaPresentationActions(
            canSave = isReady,
            canRetry = canRetry || (isFromMe && status == MessageStatus.FAILED),
            canDownload = !isFromMe && mediaPathState is MediaPathState.RemotePending,
            canShare = isReady,
            canOpen = isReady
        )
    )
}

fun MessageType.isVisualMedia(): Boolean {
    return this == MessageType.IMAGE || this == MessageType.VIDEO
}

fun buildMediaAlbumPresentationModel(
    messages: List<MediaPresentationModel>,
    aggregateStatus: MessageStatus
): MediaAlbumPresentationModel? {
    if (messages.isEmpty()) return null
    // Labels and the sender side come from the last model. batchId is the first non-null
    // mediaBatchId and stays null if no model has one.
    val representative = messages.last()
    return MediaAlbumPresentationModel(
        batchId = messages.firstNotNullOfOrNull { it.mediaBatchId },
        messages = messages,
        timestampLabel = representative.timestampLabel,
        senderLabel = representative.senderLabel,
        isFromMe = representative.isFromMe,
        aggregateStatus = aggregateStatus
    )
}

private fun resolveMediaPathState(
    rawPath: String?,
    isFromMe: Boolean,
    downloadProgress: Float?
): MediaPathState {
    if (rawPath.isNullOrBlank()) return MediaPathState.Missing
    // The failed: check runs first, so failed:relay:x is recoverable with descriptor relay:x, and
    // a bare failed: gives a null descriptor.
    if (rawPath.startsWith("failed:")) {
        return MediaPathState.FailedRecoverable(descriptor = rawPath.removePrefix("failed:").takeIf { it.isNotBlank() })
    }
    if (rawPath.startsWith("content://")) {
        return MediaPathState.ContentUri(rawPath)
    }
    if (rawPath.startsWith("/") || rawPath.startsWith("file:")) {
        return if (localMediaPathExists(rawPath)) MediaPathState.Local(rawPath) else MediaPathState.Missing
    }
    if (rawPath.startsWith("relay:") || rawPath.startsWith("s3:")) {
        // Remote references: progress of 0.8 and above is reported as decrypting
        return when {
            downloadProgress != null && downloadProgress > 0f && downloadProgress >= 0.8f -> {
                MediaPathState.Decrypting(descriptor = rawPath, progress = downloadProgress)
            }
            downloadProgress != null && downloadProgress > 0f -> {
                MediaPathState.Downloading(descriptor = rawPath, progress = downloadProgress)
            }
            // Without positive progress, outgoing remote media counts as permanently failed and
            // incoming media waits for download; for example 0.5 gives Downloading, 0.9 gives
            // Decrypting, and 0 or null reach this branch.
            isFromMe -> MediaPathState.FailedPermanent
            else -> MediaPathState.RemotePending(descriptor = rawPath)
        }
    }
    // Any other non-blank value is taken as local without checking that the file exists.
    return MediaPathState.Local(rawPath)
}

private fun localMediaPathExists(path: String): Boolean {
    val normalizedPath = when {
        path.startsWith("file://") -> path.removePrefix("file://")
        path.startsWith("file:") -> path.removePrefix("file:")
        else -> path
    }
    return MediaUrlCodec.localFileExists(normalizedPath)
}
