/*
 * Downloads a message's media in automatic mode while holding a shared semaphore permit, which
 * caps how many downloads run at once.
 */
package com.miravo.xentrop.service.messaging

import com.miravo.xentrop.data.entity.MessageEntity
import kotlinx.coroutines.sync.withPermit

internal suspend fun MessageProcessor.retryMediaDownloadAction(
    originalUrl: String,
    msg: MessageEntity
) {
    downloadSemaphore.withPermit {
        downloadWithRetry(
            originalUrl,
            msg.id,
            resolvedMediaMimeType(msg),
            msg.conversationId,
            MessageProcessor.MediaDownloadMode.Automatic
        )
    }
}
