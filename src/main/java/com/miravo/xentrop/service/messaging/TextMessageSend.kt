/*
 * Builds, stores and queues an outgoing text message, then returns its new id or the failure. The
 * stored entity and the JSON payload share one random id and timestamp. The payload also carries
 * the next sequence number for the conversation.
 */
package com.miravo.xentrop.service.messaging

import android.util.Log
import com.miravo.xentrop.data.entity.MessageEntity
import java.util.UUID
import org.json.JSONObject

suspend fun MessageSender.sendTextMessage(
    conversationId: String,
    content: String,
    replyToMessageId: String? = null
): Result<String> {
    return try {
        val messageId = UUID.randomUUID().toString()
        val timestamp = System.currentTimeMillis()

        var replyPreview: String? = null
        if (replyToMessageId != null) {
            val originalMsg = database.messageDao().getMessage(replyToMessageId)
            // The preview is the first 100 characters of the replied-to message. If that message
            // or its content is missing, the preview stays null and reply_preview is left out.
            replyPreview = originalMsg?.content?.take(100)
        }

        val messageEntity = MessageEntity(
            id = messageId,
            conversationId = conversationId,
            senderId = null,
            content = content,
            contentType = MessageEntity.TYPE_TEXT,
            timestamp = timestamp,
            replyToId = replyToMessageId,
            replyToContent = replyPreview
        )

        // The next sequence is the stored local number plus one, and it starts at 1 when none is
        // stored. For example, a stored 41 gives 42.
        val seq = (database.conversationDao().getLocalSeqNum(conversationId) ?: 0L) + 1L

        val payload = JSONObject().apply {
            put("type", MSG_TYPE_TEXT)
            put("id", messageId)
            put("content", content)
            put("timestamp", timestamp)
            put("seq", seq)
            if (replyToMessageId != null) {
                put("reply_to", replyToMessageId)
            }
            if (replyPreview != null) {
                put("reply_preview", replyPreview)
            }
        }
        addSenderProfile(payload)

        // If storing fails, that failure is returned from the whole function, so processNow is
        // never reached.
        persistForDelivery(
            conversationId = conversationId,
            message = messageEntity,
            envelope = payload,
            mediaFilePath = null,
            mediaMailboxAddress = null,
            lastMessageText = content,
            lastMessageTime = timestamp,
            localSeqNum = seq
        ).onFailure { error ->
            return Result.failure(error)
        }
        app.messagingService.outboxManager.processNow(messageId)

        Result.success(messageId)
    } catch (e: Exception) {
        Log.e("MessageSender", "Send text failed: ${e.message}", e)
        Result.failure(e)
    }
}
