/*
 * Wraps one automatic media download as a suspend function of a scope. The download runs only
 * through the processor's per-message idle check, and only while it holds a permit of the shared
 * download semaphore.
 */
package com.miravo.xentrop.service.messaging

import com.miravo.xentrop.data.entity.ConversationEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withPermit

internal class FileMessageDownload(
    private val processor: MessageProcessor,
    private val messageId: String,
    private val mediaUrl: String,
    private val mimeType: String,
    private val conversation: ConversationEntity
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is not used here.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        processor.runDownloadIfIdle(messageId) {
            processor.downloadSemaphore.withPermit {
                processor.downloadWithRetry(mediaUrl, messageId, mimeType, conversation.id, MessageProcessor.MediaDownloadMode.Automatic)
            }
        }
    }
}
