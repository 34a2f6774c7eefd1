/*
 * Retries one media download in manual mode from a given URL. It holds a downloadSemaphore permit
 * for the call and releases it even if the call throws.
 */
package com.miravo.xentrop.service.messaging

import com.miravo.xentrop.data.entity.MessageEntity

internal suspend fun MessageProcessor.retrySingleMediaDownloadLocked(mediaUrl: String, msg: MessageEntity) {
        downloadSemaphore.acquire()
        try {
            downloadWithRetry(
                url = mediaUrl,
                messageId = msg.id,
                mimeType = resolvedMediaMimeType(msg),
                conversationId = msg.conversationId,
                mode = MessageProcessor.MediaDownloadMode.Manual,
            )
        } finally {
            downloadSemaphore.release()
        }
    }
