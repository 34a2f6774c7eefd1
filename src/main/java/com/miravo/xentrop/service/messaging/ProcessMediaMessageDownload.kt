/*
 * Adds a suspend extension on MessageProcessor that passes media message processing to
 * runDownloadIfIdle as a block, keyed by message id.
 */
package com.miravo.xentrop.service.messaging

import com.miravo.xentrop.data.entity.ConversationEntity

/**
 * Download and process media message
 */
suspend fun MessageProcessor.processMediaMessageDownload(
    messageId: String,
    mediaUrl: String,
    mimeType: String,
    conversation: ConversationEntity
) {
    // Only messageId goes to runDownloadIfIdle; the URL, MIME type and conversation go only to the
    // block.
    runDownloadIfIdle(messageId) {
        processMediaMessageBlock(messageId, mediaUrl, mimeType, conversation)
    }
}
