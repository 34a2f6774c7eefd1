package com.miravo.xentrop.service.messaging

import android.util.Base64
import android.util.Log
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.data.entity.MessageEntity
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MessageSender(
    private val directCrypto: DirectCrypto,
    val app: XentropApp
) {
    companion object {
        private const val TAG = "MessageSender"
    }

    // ==================== VOICE MESSAGE SENDING ====================

    /**
     * Send a voice message to peer.
     */
    suspend fun sendVoiceMessageFromFile(
        messageId: String,
        conversationId: String,
        localPath: String,
        encryptedFilePath: String,
        encryptionKey: ByteArray,
        mimeType: String,
        fileSize: Long,
        durationMs: Long,
        onProgress: ((String, Float) -> Unit)? = null
    ): Result<String> = withContext(Dispatchers.IO) {
            try {
                val now = System.currentTimeMillis()
                val peerPubKey = directCrypto.getContactPublicKey(conversationId)
                if (peerPubKey == null) {
                    // Every early exit marks the queued message failed so it does not stay queued.
                    getDatabase().sendTransactionDao().markMessageFailedFromQueued(messageId)
                    return@withContext Result.failure(Exception("No contact public key"))
                }

                val queuedMessage = MessageEntity(
                    id = messageId, conversationId = conversationId, senderPublicKey = null,
                    content = formatDuration(durationMs), type = 4,
                    status = 0, timestamp = now, localPath = localPath,
                    mediaPath = localPath, mediaControlState = 2,
                    mediaMimeType = mimeType, mediaSize = fileSize, mediaDurationMs = durationMs
                )
                getDatabase().conversationDao().updateLastMessage(conversationId, messageId, "Voice message", now)

                onProgress?.invoke(messageId, 0f)

                // Falls back to the conversation-based mailbox when none can be derived from the
                // peer key.
                val baseMailbox = directCrypto.deriveMailbox(peerPubKey)
                    ?: directCrypto.deriveMailboxForConversation(conversationId)
                if (baseMailbox == null) {
                    getDatabase().sendTransactionDao().markMessageFailedFromQueued(messageId)
                    return@withContext Result.failure(Exception("No mailbox for voice"))
                }
                // Each voice message gets its own mailbox, e.g. base "mbx" and id "m1" give
                // "mbx_voice_m1".
                val voiceMailbox = "${baseMailbox}_voice_${messageId}"

                val outboxDir = File(app.filesDir, "outbox_media")
                outboxDir.mkdirs()
                val copyPath = File(outboxDir, "voice_$messageId")
                val encryptedFileObj = File(encryptedFilePath)
                // A missing or zero-length encrypted file is rejected before any move, so no empty
                // payload is queued.
                if (!encryptedFileObj.exists() || encryptedFileObj.length() == 0L) {
                    getDatabase().sendTransactionDao().markMessageFailedFromQueued(messageId)
                    return@withContext Result.failure(Exception("Encrypted voice file missing"))
                }
                // renameTo can fail, for example across filesystems, so the file is copied with
                // overwrite and the source deleted, leaving exactly one encrypted copy under
                // outbox_media.
                if (!encryptedFileObj.renameTo(copyPath)) {
                    encryptedFileObj.copyTo(copyPath, true)
                    encryptedFileObj.delete()
                }

                val messageEnvelope = JSONObject().apply {
                    put("type", "voice")
                    put("id", messageId)
                    put("message_id", messageId)
                    put("timestamp", now)
                    put("voice_key", Base64.encodeToString(encryptionKey, Base64.NO_WRAP))
                    put("voice_size", fileSize)
                    put("duration_ms", durationMs)
                    put("mime_type", mimeType)
                    put("voice_mailbox", voiceMailbox)
                }
                addSenderProfile(messageEnvelope)

                // The stored media URI points at the relay mailbox and carries the voice key
                val queuedForRelay = queuedMessage.copy(mediaUri = "relay:$voiceMailbox:${Base64.encodeToString(encryptionKey, Base64.NO_WRAP)}")

                val persistResult = persistForDelivery(conversationId, queuedForRelay, messageEnvelope, copyPath.absolutePath, voiceMailbox, "relay")
                // Progress reaches 0.5 and the outbox is kicked only once the message is
                // persisted; the rest of the send happens there.
                return@withContext if (persistResult.isSuccess) {
                    onProgress?.invoke(messageId, 0.5f)
                    app.messagingService.outboxManager.processNow()
                    Result.success(messageId)
                } else {
                    getDatabase().sendTransactionDao().markMessageFailedFromQueued(messageId)
                    Result.failure(persistResult.exceptionOrNull() ?: Exception("Persist failed"))
                }
            } catch (e: Exception) {
                Log.e(TAG, "Send voice failed: ${e.message}", e)
                // Marking failed is best effort here so the original exception is still returned.
                try { getDatabase().sendTransactionDao().markMessageFailedFromQueued(messageId) } catch (_: Exception) {}
                Result.failure(e)
            }
        }
}
