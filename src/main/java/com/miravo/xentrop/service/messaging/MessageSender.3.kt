package com.miravo.xentrop.service.messaging

import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.data.entity.MessageEntity
import com.miravo.xentrop.data.entity.PendingEnvelopeEntity
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MessageSender(
    val app: XentropApp
) {

    /**
     * A getter, so each use reads the app's current client rather than one captured at
     * construction.
     */
    private val wsClient get() = app.webSocketClient

    /**
     * Mutates the envelope in place and adds only non-empty values, so absent profile fields
     * produce no keys at all.
     */
    suspend fun addSenderProfile(envelope: JSONObject) {
        val prefs = app.preferences

        // Add display name
        val displayName = prefs.userDisplayName.first()
        if (!displayName.isNullOrEmpty()) {
            envelope.put("sender_name", displayName)
        }

        // Add phone number
        val phone = prefs.userPhoneNumber.first()
        if (!phone.isNullOrEmpty()) {
            envelope.put("sender_phone", phone)
        }

        // Add profile photo blob ID
        val photoBlobId = prefs.profilePhotoBlobId.first()
        if (!photoBlobId.isNullOrEmpty()) {
            envelope.put("sender_avatar_blob_id", photoBlobId)
        }

        val photoDownloadToken = prefs.profilePhotoDownloadToken.first()
        if (!photoDownloadToken.isNullOrEmpty()) {
            envelope.put("sender_avatar_download_token", photoDownloadToken)
        }

        // Add our own relay ID
        val myRelayId = prefs.getRelayId()
        if (!myRelayId.isNullOrEmpty()) {
            envelope.put("sender_relay_id", myRelayId)
        }
    }

    /**
     * Returns null if any link in conversation, contact and relay id is missing.
     */
    private suspend fun getRecipientRelayId(conversationId: String): String? {
        val conversation = getDatabase().conversationDao().getConversation(conversationId) ?: return null
        val contactId = conversation.contactId ?: return null
        val contact = getDatabase().contactDao().getContact(contactId)
        return contact?.relayId
    }

    /**
     * Send a text message.
     * Returns Result with the message ID on success.
     */
    suspend fun sendTextMessage(
        conversationId: String,
        content: String,
        replyToMessageId: String? = null
    ): Result<String> = withContext(Dispatchers.IO) {
        try {
            // Generate message ID
            val messageId = UUID.randomUUID().toString()

            // Create the envelope
            val envelope = MessageEnvelope.createTextMessage(
                messageId = messageId,
                senderId = getOrCreateLocalId(),
                recipientId = conversationId,
                content = content,
                replyTo = replyToMessageId
            )

            // Add sender profile metadata
            addSenderProfile(envelope)

            // Store message locally first with PENDING status
            val timestamp = System.currentTimeMillis()
            val message = MessageEntity(
                id = messageId,
                conversationId = conversationId,
                senderId = getOrCreateLocalId(),
                recipientId = conversationId,
                messageType = MessageType.TEXT.value,
                content = content,
                timestamp = timestamp,
                status = MessageStatus.PENDING.value,
                replyToMessageId = replyToMessageId
            )
            // The row is stored as PENDING before any send attempt, so the message appears locally
            // whether it is sent now, queued or the send fails.
            getDatabase().messageDao().insertMessage(message)

            val updatedConversation = getDatabase().conversationDao().getConversation(conversationId)
            // A missing conversation skips this update; the message row is still kept.
            if (updatedConversation != null) {
                getDatabase().conversationDao().updateConversation(
                    updatedConversation.copy(
                        lastMessageId = messageId,
                        lastMessageTimestamp = timestamp
                    )
                )
            }

            // Get recipient_relay_id for server routing
            val recipientRelayId = getRecipientRelayId(conversationId)

            // Try to send immediately if connected, otherwise queue
            if (wsClient.isConnected()) {
                val jsonEnvelope = org.json.JSONObject().apply {
                    put("type", "envelope")
                    put("payload", envelope)
                    // The key is omitted when the conversation has no contact, the contact is
                    // missing, or it has no relay id.
                    if (recipientRelayId != null) {
                        put("recipient_relay_id", recipientRelayId)
                    }
                }
                val sent = wsClient.send(jsonEnvelope.toString())
                // If send returns false, control falls through to the queue below and the status
                // stays PENDING.
                if (sent) {
                    // Update message status to SENT
                    getDatabase().messageDao().updateMessageStatus(messageId, MessageStatus.SENT.value)
                    return@withContext Result.success(messageId)
                }
            }

            // Queue for later delivery
            val pendingEnvelope = PendingEnvelopeEntity(
                id = messageId,
                conversationId = conversationId,
                recipientRelayId = recipientRelayId,
                envelopeJson = envelope.toString(),
                retryCount = 0,
                lastAttemptTimestamp = null,
                createdAt = timestamp
            )
            getDatabase().pendingEnvelopeDao().insertPendingEnvelope(pendingEnvelope)

            Result.success(messageId)

        } catch (e: Exception) {
            // Any exception, including one raised after the insert, is returned as a failure
            // instead of being thrown.
            Result.failure(e)
        }
    }

    /**
     * Send an image message.
     * Writes the already-encrypted blob to an outbox file, then sends it via sendImageMessageFromFile.
     */
    suspend fun sendImageMessage(
        messageId: String,
        conversationId: String,
        localPath: String,
        encryptedData: ByteArray,
        encryptionKey: ByteArray,
        mimeType: String,
        fileSize: Long,
        caption: String? = null,
        isVideo: Boolean = false,
        onProgress: ((String, Float) -> Unit)? = null
    ): Result<String> {
        // Write encrypted data to outbox file
        val outboxDir = File(app.filesDir, "outbox_media")
        outboxDir.mkdirs()
        // A random name keeps concurrent sends from overwriting each other's outbox file.
        val encFile = File(outboxDir, UUID.randomUUID().toString())
        // Only the write runs on the IO dispatcher; mkdirs above runs on the caller's context.
        withContext(Dispatchers.IO) {
            encFile.writeBytes(encryptedData)
        }
        return sendImageMessageFromFile(
            messageId,
            conversationId,
            localPath,
            encFile.absolutePath,
            encryptionKey,
            mimeType,
            fileSize,
            caption,
            null,
            isVideo,
            null,
            null,
            null,
            null,
            null,
            onProgress
        )
    }

}
