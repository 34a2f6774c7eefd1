package com.miravo.xentrop.service.messaging

import android.util.Base64
import android.util.Log
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.network.S3UploadInfo
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MessageSender(
    private val app: XentropApp
) {
    companion object {
        private const val TAG = "MessageSender"
    }

    /**
     * Fetch the S3 upload URL and blob ID for the encrypted file.
     * Returns null if S3 preparation fails.
     */
    private suspend fun prepareS3Upload(
        encFile: File,
        onProgress: ((messageId: String, progress: Float) -> Unit)?,
        messageId: String
    ): S3UploadInfo? {
        // Any exception from getting the client or the URL is logged and returned as null instead
        // of being thrown.
        return try {
            val client = getRelayClient()
            val encSize = encFile.length()
            val s3Response = client.getS3UploadUrl(encSize).getOrThrow()

            // Progress 0.05 is reported only once the upload URL has been obtained.
            onProgress?.invoke(messageId, 0.05f)
            Log.i(TAG, "S3 upload URL prepared for ${messageId.take(8)}: ${s3Response.blobId}")

            s3Response
        } catch (e: Exception) {
            Log.w(TAG, "S3 upload preparation failed: ${e.message}")
            null
        }
    }

    /**
     * Padded Base64 length, four characters per started group of three bytes; a 10-byte file gives
     * ((10 + 2) / 3) * 4 = 16.
     */
    private fun relayBase64Size(file: File): Long = ((file.length() + 2) / 3) * 4

    private fun inlineVideoPosterBase64(thumbnailPath: String?, isVideo: Boolean): String? {
        // Non-video messages and blank paths never get an inline poster.
        if (!isVideo || thumbnailPath.isNullOrBlank()) return null
        return try {
            val thumbFile = File(thumbnailPath)
            // Only small posters (up to 32 KiB) are sent inline
            if (!thumbFile.exists() || thumbFile.length() <= 0 || thumbFile.length() > 32768L) {
                Log.d(TAG, "Skipping inline video poster: ${thumbFile.length()} bytes")
                return null
            }
            // NO_WRAP keeps the encoded poster on one line with no line breaks.
            Base64.encodeToString(thumbFile.readBytes(), Base64.NO_WRAP)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to inline video poster: ${e.message}")
            null
        }
    }

    /**
     * Send an encrypted voice message.
     * The encrypted data is written to a file in outbox_media and then sent
     * through sendVoiceMessageFromFile.
     */
    suspend fun sendVoiceMessage(
        conversationId: String,
        localPath: String,
        encryptedData: ByteArray,
        encryptionKey: ByteArray,
        mimeType: String,
        fileSize: Long,
        durationMs: Long,    // Voice note duration in milliseconds
        onProgress: ((messageId: String, progress: Float) -> Unit)? = null
    ): Result<String> = withContext(Dispatchers.IO) {
        try {
            val messageId = UUID.randomUUID().toString()

            // Stage the encrypted data in internal storage.
            val voiceDir = File(app.filesDir, "outbox_media").apply { mkdirs() }
            // The random message ID names the staged file, so each send writes its own file.
            val encFile = File(voiceDir, "voice_prepare_$messageId")
            encFile.writeBytes(encryptedData)

            return@withContext sendVoiceMessageFromFile(
                messageId = messageId,
                conversationId = conversationId,
                localPath = localPath,
                encryptedFilePath = encFile.absolutePath,
                encryptionKey = encryptionKey,
                mimeType = mimeType,
                fileSize = fileSize,
                durationMs = durationMs,
                onProgress = onProgress
            )
        } catch (e: Exception) {
            // Staging errors such as a failed write come back as Result.failure rather than being
            // thrown.
            Log.e(TAG, "Send voice failed: ${e.message}", e)
            Result.failure(e)
        }
    }
}
