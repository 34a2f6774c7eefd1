/*
 * Runs the same permit-bounded automatic download as retryMediaDownloadAction, but takes the
 * conversation id from the caller instead of the message.
 */
package com.miravo.xentrop.service.messaging

import com.miravo.xentrop.data.entity.MessageEntity
import kotlinx.coroutines.sync.withPermit

internal suspend fun MessageProcessor.retryPendingMediaDownloadAction(
    originalUrl: String,
    msg: MessageEntity,
    conversationId: String
) {
    downloadSemaphore.withPermit {
        downloadWithRetry(
            originalUrl,
            msg.id,
            resolvedMediaMimeType(msg),
            conversationId,
            MessageProcessor.MediaDownloadMode.Automatic
        )
    }
}
