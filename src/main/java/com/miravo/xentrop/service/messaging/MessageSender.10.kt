package com.miravo.xentrop.service.messaging

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.UUID

class MessageSender(
    private val messageEvents: MutableSharedFlow<MessageEvent>
) {
    companion object

    /**
     * Delete a message for everyone. The message is soft-deleted locally, a delete control
     * is sent to the peer, and a MessageDeleted event is emitted once the send succeeds.
     */
    suspend fun deleteMessageForEveryone(conversationId: String, messageId: String): Result<Unit> = withContext(Dispatchers.IO) {
        val messageDao = database.messageDao()
        // The local soft-delete happens before any send and is not undone if the send fails, so
        // the message stays hidden here either way.
        messageDao.softDeleteMessage(messageId)

        val msg = JSONObject().apply {
            put("type", "control")
            put("action", "delete_everyone")
            put("message_id", messageId)
            put("timestamp", System.currentTimeMillis())
        }

        retrySendControl(conversationId, msg, "delete_everyone", messageId).also { result ->
            if (result.isSuccess) {
                // MessageDeleted is emitted only after a successful send. On failure the caller
                // gets the failed Result and no event.
                messageEvents.emit(MessageEvent.MessageDeleted(messageId, forEveryone = true))
            }
        }
    }

    /**
     * Send our profile to a conversation's peer.
     */
    suspend fun sendProfileUpdate(conversationId: String) = withContext(Dispatchers.IO) {
        // Any exception is logged and swallowed, so callers never see a failure from this method.
        try {
            val msg = org.json.JSONObject().apply {
                put("type", "profile")
                put("id", java.util.UUID.randomUUID().toString())
                put("timestamp", System.currentTimeMillis())
            }
            addSenderProfile(msg)
            // The retry key is the same UUID generated for "id" above.
            retrySendControl(conversationId, msg, "profile", msg.optString("id"))
        } catch (e: Exception) {
            Log.e("MessageSender", "Profile update failed: ${e.message}")
        }
    }

    /**
     * Propagate new avatar details and display name to all conversations.
     */
    suspend fun broadcastProfileUpdate(
        avatarBlobId: String?,
        avatarDownloadToken: String?,
        displayName: String?
    ) = withContext(Dispatchers.IO) {
        // 1. Update the local profile
        val profile = database.userProfileDao().getProfile()
        // With no stored profile the local update is skipped, but every peer is still notified
        // below.
        if (profile != null) {
            database.userProfileDao().updateProfile(profile.copy(
                avatarBlobId = avatarBlobId,
                avatarDownloadToken = avatarDownloadToken,
                displayName = displayName
            ))
        }

        // 2. Notify the peer of every conversation
        database.conversationDao().getAllConversations().forEach { conv ->
            val retryMessage = JSONObject().apply {
                put("type", "control")
                put("action", "profile_update")
                put("message_id", UUID.randomUUID().toString())
                put("timestamp", System.currentTimeMillis())
            }
            retrySendControl(conv.id, retryMessage, "profile_update", retryMessage.optString("message_id"))
        }
    }

    /**
     * Send read receipts for all unread received messages in a conversation.
     */
    suspend fun sendReadReceiptsForConversation(conversationId: String) = withContext(Dispatchers.IO) {
        val messageDao = database.messageDao()
        val unread = messageDao.getUnreadReceivedMessageIds(conversationId)
        // If a send throws, the loop stops and the unread count is not cleared.
        for (messageId in unread) {
            sendReadReceipt(conversationId, messageId)
        }
        // Clear local unread count
        database.conversationDao().clearUnread(conversationId)
    }

    /**
     * Re-send delivery receipts for received messages from the last 24 hours.
     * Read receipts are not re-sent here.
     */
    suspend fun resendPendingDeliveryReceipts() = withContext(Dispatchers.IO) {
        // 24 hours is 86,400,000 ms. The Long literal keeps the product in Long arithmetic.
        val cutoff = System.currentTimeMillis() - 24L * 60 * 60 * 1000
        val pendingReceipts = database.messageDao().getRecentReceivedMessages(cutoff)
        if (pendingReceipts.isEmpty()) return@withContext
        Log.i("MessageSender", "Resending delivery receipts for ${pendingReceipts.size} recent messages")
        for (msg in pendingReceipts) {
            sendDeliveryReceipt(msg.conversationId, msg.id)
        }
    }

    private fun formatDuration(ms: Long): String {
        // Integer division drops any partial second, so 1999 ms counts as 1 s.
        val totalSecs = ms / 1000
        val mins = totalSecs / 60
        val secs = totalSecs % 60
        // For example, 125000 ms gives 125 s, which formats as "2:05". Minutes are not wrapped
        // into hours.
        return String.format("%d:%02d", mins, secs)
    }
}
