/*
 * Downloads an encrypted voice note from a relay mailbox, decrypts it through the media service
 * and stores its local path, retrying with growing delays. A downloadSemaphore permit is held for
 * the whole run. The message's progress flow steps through fixed stages and is cleared on either
 * outcome. After five failed attempts the message is marked as a recoverable failure with a relay
 * reference built from the mailbox and key. Both outcomes emit MessageReceived.
 */
package com.miravo.xentrop.service.messaging

import android.util.Base64
import com.miravo.xentrop.data.entity.ConversationEntity
import com.miravo.xentrop.service.media.MediaUrlCodec
import kotlinx.coroutines.delay

// Voice download with exponential backoff retry
internal suspend fun MessageProcessor.runVoiceDownload(
    messageId: String,
    voiceKeyB64: String,
    voiceMailbox: String,
    conversation: ConversationEntity
) {
    downloadSemaphore.acquire()
    try {
        // Initialise progress at 4% immediately.
        val progressFlow = downloadProgressFor(messageId)
        // Only ever raised, so a repeated run never moves the bar backwards.
        if (progressFlow.value < 0.04f) progressFlow.value = 0.04f

        val maxAttempts = 5
        var delayMs = 2_000L
        var succeeded = false

        for (attempt in 1..maxAttempts) {
            try {
                val key = Base64.decode(voiceKeyB64, Base64.NO_WRAP)
                progressFlow.value = 0.12f // connecting to relay
                // getOrNull turns a failed fetch into null, which is retried like an empty
                // mailbox.
                val blobs = relayClient.fetchBlobs(voiceMailbox).getOrNull()
                progressFlow.value = 0.62f // blob downloaded
                val encryptedData = blobs?.firstOrNull()?.data
                if (encryptedData != null) {
                    progressFlow.value = 0.86f // decrypting
                    val localPath = app.mediaService.decryptVoice(messageId, encryptedData, key)
                    // A null path from decryptVoice falls through to the next attempt without a
                    // log line.
                    if (localPath != null) {
                        database.messageDao().updateMediaLocalPath(messageId, localPath)
                        clearDownloadProgress(messageId)
                        messageEvents.emit(MessageEvent.MessageReceived(conversation.id, messageId))
                        android.util.Log.i("MessageProcessor", "Voice downloaded (attempt $attempt): $localPath")
                        succeeded = true
                        break
                    }
                } else {
                    android.util.Log.w("MessageProcessor", "No blobs in voice mailbox $voiceMailbox (attempt $attempt)")
                }
            } catch (e: Exception) {
                android.util.Log.w("MessageProcessor", "Voice download attempt $attempt failed for $messageId: ${e.message}")
            }

            // Waits are 2s, 4s, 8s and 16s, so the 30s cap is never reached.
            if (attempt < maxAttempts) {
                delay(delayMs)
                delayMs = (delayMs * 2).coerceAtMost(30_000L)
            }
        }

        if (!succeeded) {
            val relayUrl = "relay:$voiceMailbox:$voiceKeyB64"
            database.messageDao().markMediaDownloadFailedRecoverable(
                messageId = messageId,
                failedUrl = MediaUrlCodec.failed(relayUrl),
                remoteUrl = relayUrl,
                attempts = maxAttempts,
                attemptedAt = System.currentTimeMillis()
            )
            clearDownloadProgress(messageId)
            messageEvents.emit(MessageEvent.MessageReceived(conversation.id, messageId))
            android.util.Log.e("MessageProcessor", "Voice download failed permanently for $messageId")
        }
    } finally {
        // Released in finally so an exception or cancellation cannot leak the permit.
        downloadSemaphore.release()
    }
}
