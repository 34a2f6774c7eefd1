package com.miravo.xentrop.service.messaging

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import org.json.JSONObject

class MessageSender {
    companion object

    /**
     * Created with no replay or buffer, so emit suspends until every current collector takes the
     * event, and events emitted while nobody collects are lost.
     */
    val messageEvents = MutableSharedFlow<MessageEvent>()

    suspend fun sendTypingIndicator(conversationId: String, isTyping: Boolean) {
        withContext(Dispatchers.IO) {
            val conv = getDatabase().conversationDao().getConversation(conversationId)
            // A missing conversation is not skipped here; only one flagged as saved messages is.
            if (conv?.isSavedMessages == true) return@withContext

            // Skip if nothing has been received in this conversation yet
            val receivedMsgCount = getDatabase().messageDao().getReceivedMessageCount(conversationId)
            if (receivedMsgCount <= 0) return@withContext

            val json = JSONObject().apply {
                put("type", "control")
                put("action", if (isTyping) "typing" else "stop_typing")
                put("timestamp", System.currentTimeMillis())
            }
            // Unlike reactions and edits, typing state goes through sendControl without retry and
            // reports no result.
            sendControl(conversationId, json)
        }
    }

    suspend fun sendReaction(conversationId: String, messageId: String, emoji: String): Result<Unit> {
        return withContext(Dispatchers.IO) {
            val json = JSONObject().apply {
                put("type", "control")
                put("action", "reaction")
                put("message_id", messageId)
                put("emoji", emoji)
                put("timestamp", System.currentTimeMillis())
            }
            retrySendControl(conversationId, json, "reaction", messageId)
        }
    }

    suspend fun editMessage(
        conversationId: String,
        messageId: String,
        newContent: String
    ): Result<Unit> {
        return withContext(Dispatchers.IO) {
            // First update locally
            getDatabase().messageDao().editMessage(messageId, newContent)

            val json = JSONObject().apply {
                put("type", "control")
                put("action", "edit")
                put("message_id", messageId)
                put("new_content", newContent)
                put("timestamp", System.currentTimeMillis())
            }
            // The local edit above stays even when this send fails; only a successful send emits
            // MessageEdited.
            val result = retrySendControl(conversationId, json, "edit", messageId)
            if (result.isSuccess) {
                messageEvents.emit(MessageEvent.MessageEdited(messageId))
            }
            result
        }
    }

    /**
     * Delete for me only (no network packet sent).
     */
    suspend fun deleteMessageForMe(messageId: String) : Result<Unit> {
        return withContext(Dispatchers.IO) {
            getDatabase().messageDao().softDeleteMessage(messageId)
            messageEvents.emit(MessageEvent.MessageDeleted(messageId, false))
            return@withContext Result.success(Unit)
        }
    }

}
