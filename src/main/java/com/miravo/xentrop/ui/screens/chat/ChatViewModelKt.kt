/*
 * Formats voice durations and builds the queued, locally ready message row for an outgoing voice
 * recording, whose text is that formatted duration.
 */
@file:JvmName("ChatViewModelKt")

package com.miravo.xentrop.ui.screens.chat

import com.miravo.xentrop.data.entity.MessageEntity

/**
 * Drops partial seconds and pads seconds to two digits, so 65999 ms gives "1:05"; minutes never
 * roll over into hours.
 */
fun formatVoiceDurationForMessage(ms: Long): String {
    val sec = ms / 1000
    return "%d:%02d".format(sec / 60, sec % 60)
}

/** Builds the local outgoing voice message row for the recording at [audioPath]. */
fun buildOutgoingVoicePlaceholder(
    messageId: String,
    conversationId: String,
    audioPath: String,
    durationMs: Long,
    timestamp: Long,
    localFileSize: Long?
): MessageEntity = MessageEntity(
    id = messageId,
    conversationId = conversationId,
    senderId = null,
    content = formatVoiceDurationForMessage(durationMs),
    contentType = MessageEntity.TYPE_VOICE,
    status = MessageEntity.STATUS_QUEUED,
    timestamp = timestamp,
    mediaLocalPath = audioPath,
    mediaUrl = audioPath,
    mediaDownloadStatus = MessageEntity.MEDIA_DOWNLOAD_LOCAL_READY,
    mediaMimeType = "audio/mp4",
    mediaSize = localFileSize,
    mediaDuration = durationMs
)
