/*
 * Re-queues one message's media: it recovers the remote descriptor, fails relay media past its
 * seven-day lifetime, and otherwise saves the descriptor, notifies listeners and hands the
 * download to runDownloadIfIdle.
 */
package com.miravo.xentrop.service.messaging

import android.util.Log
import com.miravo.xentrop.data.entity.MessageEntity
import com.miravo.xentrop.service.media.MediaUrlCodec

internal suspend fun MessageProcessor.retryMediaEntry(msg: MessageEntity, now: Long) {
    // Messages with no recoverable descriptor are skipped.
    val recoveredUrl = MediaUrlCodec.remoteDescriptorFor(msg) ?: return
    // Relay blobs are only kept for 7 days.
    if (recoveredUrl.startsWith("relay:") && now - msg.timestamp > 604800000L) {
        // Relay blob TTL elapsed.
        database.messageDao().markMediaDownloadFailedRecoverable(
            msg.id,
            MediaUrlCodec.failed(recoveredUrl),
            recoveredUrl,
            msg.mediaDownloadAttempts,
            now,
        )
        markDownloadFailed(msg.id, "Video unavailable, ask sender to resend")
        messageEvents.emit(MessageEvent.MessageReceived(msg.conversationId, msg.id))
        // Age is logged in whole minutes, e.g. an eight-day-old message logs age=11520min.
        Log.w("MessageProcessor", "Relay media TTL elapsed for ${msg.id} (age=${(now - msg.timestamp) / (60 * 1000)}min)")
        return
    }
    // Persist the recovered remote descriptor.
    database.messageDao().updateMediaRemoteDescriptor(msg.id, recoveredUrl)
    // Listeners are notified only after the descriptor is saved, so they read it.
    messageEvents.emit(MessageEvent.MessageReceived(msg.conversationId, msg.id))
    markDownloadQueued(msg.id)
    runDownloadIfIdle(msg.id) { retryMediaDownloadAction(recoveredUrl, msg) }
}
