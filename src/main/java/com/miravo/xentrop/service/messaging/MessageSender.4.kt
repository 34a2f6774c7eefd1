package com.miravo.xentrop.service.messaging

import android.util.Base64
import android.util.Log
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.data.entity.MessageEntity
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Builds and queues media messages, reporting send outcomes through messageEvents.
 */
class MessageSender(
    private val directCrypto: DirectCrypto,
    private val messageEvents: MutableSharedFlow<MessageEvent>,
    private val app: XentropApp
) {

    companion object

    /**
     * Send an image/video/file message from an already encrypted local file: upload it to S3 or
     * fall back to the relay, then queue the message for delivery. Runs on the IO dispatcher.
     */

    suspend fun sendImageMessageFromFile(
        messageId: String,
        conversationId: String,
        localPath: String,
        encryptedFilePath: String,
        encryptionKey: ByteArray,
        mimeType: String,
        fileSize: Long,
        caption: String? = null,
        fileName: String? = null,
        isVideo: Boolean = false,
        width: Int? = null,
        height: Int? = null,
        durationMs: Long? = null,
        mediaBatchId: String? = null,
        thumbnailPath: String? = null,
        onProgress: ((messageId: String, progress: Float) -> Unit)? = null
    ): Result<String> = withContext(Dispatchers.IO) {
        try {
            val timestamp = System.currentTimeMillis()

            val db = database
            val conversationDao = db.conversationDao()

            // The sequence number is incremented before it is read, so each send gets a fresh
            // value. It becomes 0 when no value comes back.
            conversationDao.incrementLocalSeqNum(conversationId)
            val localSeqNum = conversationDao.getLocalSeqNum(conversationId) ?: 0L

            val recipientPublicKey = directCrypto.getContactPublicKey(conversationId)

            // This returns before any file is moved, so the encrypted file stays at
            // encryptedFilePath on this failure.
            if (recipientPublicKey == null) {
                return@withContext Result.failure(Exception("No contact public key"))
            }

            // 1 = image, 2 = video, 3 = other file
            val mediaType = if (isVideo) 2 else if (mimeType.startsWith("image/")) 1 else 3
            // File messages show the file name, falling back to the caption. The envelope always
            // carries only the caption.
            val content = if (mediaType == 3) fileName ?: caption ?: "" else caption ?: ""

            onProgress?.invoke(messageId, 0.02f)

            // === S3 BLOB UPLOAD for ALL media ===
            val encFile = File(encryptedFilePath)
            // Both sizes are computed before failing, so the send fails only when S3 preparation
            // returns null and the relay copy would also exceed 45,000,000 bytes.
            val s3Result = prepareS3Upload(encFile, onProgress, messageId)
            val relayBase64Size = relayBase64Size(encFile)
            val relayFallbackFits = relayBase64Size <= 45_000_000L
            if (s3Result == null && !relayFallbackFits) {
                val message = "Large media requires cloud upload; relay fallback is too small"
                Log.e("MessageSender", "$message for ${messageId.take(8)} (${encFile.length()} bytes encrypted)")
                // The message is marked failed and a retryable event is emitted, so the caller can
                // offer a retry instead of leaving the row queued.
                db.sendTransactionDao().markMessageFailedFromQueued(messageId)
                messageEvents.emit(MessageEvent.MediaUploadRetryableFailure(messageId, message))
                return@withContext Result.failure(Exception(message))
            }

            // Inline JPEG poster frame for a video; null when there is none.
            val posterBase64 = inlineVideoPosterBase64(thumbnailPath, isVideo)

            val envelope = JSONObject()
            val transportKind: String
            val uploadUrl: String?
            val mailboxId: String?
            val mediaRef: String
            val outboxPath: String

            if (s3Result != null) {
                // Move the ciphertext to outbox_media and keep it as the resend source.
                val outboxDir = File(app.filesDir, "outbox_media").apply { mkdirs() }
                val outboxFile = File(outboxDir, messageId)
                // renameTo fails across file systems, so the ciphertext is copied and the source
                // deleted. Either way the outbox file becomes the only encrypted copy and the
                // resend source.
                if (!encFile.renameTo(outboxFile)) {
                    encFile.copyTo(outboxFile, overwrite = true)
                    encFile.delete()
                }
                outboxPath = outboxFile.absolutePath
                uploadUrl = s3Result.uploadUrl
                // Only the S3 path reports 0.05 here, and the relay path goes from 0.02 straight
                // to delivery.
                onProgress?.invoke(messageId, 0.05f)

                envelope.put("type", if (isVideo) "video" else if (mediaType == 3) "file" else "image")
                envelope.put("id", messageId)
                envelope.put("content", caption ?: "")
                envelope.put("timestamp", timestamp)
                envelope.put("seq", localSeqNum)
                envelope.put("mimeType", mimeType)
                envelope.put("fileSize", fileSize)
                width?.let { envelope.put("width", it) }
                height?.let { envelope.put("height", it) }
                durationMs?.let { envelope.put("durationMs", it) }
                mediaBatchId?.let { envelope.put("mediaBatchId", it) }
                fileName?.let { envelope.put("fileName", it) }
                envelope.put("mediaKey", Base64.encodeToString(encryptionKey, Base64.NO_WRAP))
                envelope.put("s3BlobId", s3Result.blobId)
                envelope.put("s3CdnUrl", s3Result.cdnUrl)
                envelope.put("s3DownloadToken", s3Result.downloadToken)
                posterBase64?.let { envelope.put("videoPosterMimeType", "image/jpeg"); envelope.put("videoPosterJpegB64", it) }
                // This reference is stored as mediaLocalPath. The CDN URL is last, so any colons
                // it holds follow the fixed fields.
                mediaRef = "s3:${s3Result.blobId}:${Base64.encodeToString(encryptionKey, Base64.NO_WRAP)}:${s3Result.downloadToken}:${s3Result.cdnUrl}"
                Log.i("MessageSender", "S3 upload prepared for ${messageId.take(8)}, blob=${s3Result.blobId}")
                transportKind = "s3"
                mailboxId = null
            } else {
                Log.w("MessageSender", "S3 unavailable, relay fallback for ${messageId.take(8)}")
                // recipientPublicKey is non-null here, so deriveMailbox runs first, and the
                // conversation-based derivation is used only when it returns null.
                val relayBaseLabel = recipientPublicKey?.let { directCrypto.deriveMailbox(it) }
                    ?: directCrypto.deriveMailboxForConversation(conversationId)
                if (relayBaseLabel == null) {
                    return@withContext Result.failure(Exception("No mailbox for media"))
                }
                // Media goes to its own mailbox, derived from the conversation mailbox.
                val mailbox = "${relayBaseLabel}_media_${messageId}"
                val outboxDir = File(app.filesDir, "outbox_media").apply { mkdirs() }
                val outboxFile = File(outboxDir, messageId)
                if (!encFile.renameTo(outboxFile)) {
                    encFile.copyTo(outboxFile, overwrite = true)
                    encFile.delete()
                }
                outboxPath = outboxFile.absolutePath

                envelope.put("type", if (isVideo) "video" else if (mediaType == 3) "file" else "image")
                envelope.put("id", messageId)
                envelope.put("content", caption ?: "")
                envelope.put("timestamp", timestamp)
                envelope.put("seq", localSeqNum)
                envelope.put("mimeType", mimeType)
                envelope.put("fileSize", fileSize)
                width?.let { envelope.put("width", it) }
                height?.let { envelope.put("height", it) }
                durationMs?.let { envelope.put("durationMs", it) }
                mediaBatchId?.let { envelope.put("mediaBatchId", it) }
                fileName?.let { envelope.put("fileName", it) }
                envelope.put("mediaKey", Base64.encodeToString(encryptionKey, Base64.NO_WRAP))
                envelope.put("mediaMailbox", mailbox)
                posterBase64?.let { envelope.put("videoPosterMimeType", "image/jpeg"); envelope.put("videoPosterJpegB64", it) }
                mediaRef = "relay:$mailbox:${Base64.encodeToString(encryptionKey, Base64.NO_WRAP)}"
                transportKind = "relay"
                mailboxId = mailbox
                uploadUrl = null
            }
            // Attach the sender profile to the envelope.
            addSenderProfile(envelope)
            val markerEntity = MessageEntity(
                id = messageId, conversationId = conversationId, senderId = null,
                content = content, messageType = mediaType, status = 0, timestamp = timestamp,
                seq = localSeqNum, mediaPath = localPath, mediaLocalPath = mediaRef, previewPath = localPath, mediaStatus = 2,
                mimeType = mimeType, fileSize = fileSize,
                width = width, height = height, durationMs = durationMs, mediaBatchId = mediaBatchId,
)
            // On success the outbox runs at once. On failure the queued message is marked failed.
            return@withContext persistForDelivery(conversationId, markerEntity, envelope, relayPath = outboxPath, relayMailboxId = mailboxId, transportKind = transportKind, uploadUrl = uploadUrl).fold(
                onSuccess = {
                    app.messagingService.outboxManager.processNow()
                    Result.success(messageId)
                },
                onFailure = { error ->
                    database.sendTransactionDao().markMessageFailedFromQueued(messageId)
                    Result.failure(error)
                }
            )
        } catch (e: Exception) {
            Log.e("MessageSender", "Send media failed: ${e.message}", e)
            // Mark the queued message as failed so it doesn't stay stuck
            try { database.sendTransactionDao().markMessageFailedFromQueued(messageId) } catch (_: Exception) {}
            Result.failure(e)
        }
    }

}
