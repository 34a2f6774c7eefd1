/*
 * Runs one automatic media download with retry while holding a permit of the processor's shared
 * download semaphore, with no per-message idle check.
 */
package com.miravo.xentrop.service.messaging

import com.miravo.xentrop.data.entity.ConversationEntity
import kotlinx.coroutines.sync.withPermit

internal class MediaMessageDownload(
    private val processor: MessageProcessor,
    private val mediaUrl: String,
    private val messageId: String,
    private val mimeType: String,
    private val conversation: ConversationEntity
) : suspend () -> Unit {
    override suspend fun invoke() {
        processor.downloadSemaphore.withPermit {
            processor.downloadWithRetry(mediaUrl, messageId, mimeType, conversation.id, MessageProcessor.MediaDownloadMode.Automatic)
        }
    }
}
