/*
 * Re-queues one message's media download. It stores the remote descriptor derived from the
 * message, emits an event, marks the message queued, and then hands a job to runDownloadIfIdle
 * keyed by message id. The job holds a downloadSemaphore permit for its whole run and picks its
 * path by content type.
 */
package com.miravo.xentrop.service.messaging

import com.miravo.xentrop.data.entity.MessageEntity
import com.miravo.xentrop.service.media.MediaUrlCodec

internal suspend fun MessageProcessor.retryPendingMediaDownload(
    msg: MessageEntity,
    conversationId: String,
) {
    // A message with no derivable descriptor is left untouched, with no event and no queue mark.
    val descriptor = MediaUrlCodec.remoteDescriptorFor(msg) ?: return

    val db = database
    val dao = db.messageDao()
    dao.updateMediaRemoteDescriptor(msg.id, descriptor)
    messageEvents.emit(MessageEvent.MessageReceived(conversationId, msg.id))
    markDownloadQueued(msg.id)

    // The job downloads from the descriptor captured above, not from a re-read of the row.
    runDownloadIfIdle(
        messageId = msg.id,
        download =
            suspend {
                // The permit is released in finally, so a throwing download does not leak it.
                downloadSemaphore.acquire()
                try {
                    when (msg.contentType) {
                        MessageContentType.Image.value -> {
                            val dl = downloadWithRetry(descriptor, msg.id, resolvedMediaMimeType(msg), conversationId, MessageProcessor.MediaDownloadMode.Manual)
                            val err = errorMessageFor(dl)
                            // Only the image branch records failure here: the failure text, then a
                            // new event.
                            if (err != null) {
                                markDownloadFailed(msg.id, err)
                                messageEvents.emit(MessageEvent.MessageReceived(conversationId, msg.id))
                            }
                        }
                        // The audio result is discarded, so this path records no failure and emits
                        // no second event.
                        MessageContentType.Audio.value ->
                            downloadWithRetry(
                                url = descriptor,
                                messageId = msg.id,
                                mimeType = resolvedMediaMimeType(msg),
                                conversationId = conversationId,
                                mode = MessageProcessor.MediaDownloadMode.Manual,
                            )
                        else -> Unit
                    }
                } finally {
                    downloadSemaphore.release()
                }
            },
    )
}
