package com.miravo.xentrop.service.messaging

import android.util.Log
import com.miravo.xentrop.XentropApp
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Sends control payloads: seals a control payload and stores it in the
 * recipient's inbox mailbox and shared mailbox.
 */
class MessageSender(
    private val app: XentropApp,
    private val directCrypto: DirectCrypto
) {
    companion object {
        private const val TAG = "MessageSender"
    }
    private suspend fun sendControl(conversationId: String, control: JSONObject): Result<Unit> =
        withContext(Dispatchers.IO) {
            try {
                val conversation = database.conversationDao()
                    .getConversation(conversationId)
                    ?: return@withContext Result.failure(Exception("Conversation not found"))

                // Saved-messages conversations report success without encrypting or storing
                // anything.
                if (conversation.isSavedMessages()) {
                    return@withContext Result.success(Unit)
                }

                val contactPubKey = directCrypto.getContactPublicKey(conversationId)
                    ?: return@withContext Result.failure(Exception("No contact public key"))

                // The same UTF-8 bytes go out twice: sealed for the inbox and encrypted for the
                // shared mailbox.
                val payload = control.toString().toByteArray(Charsets.UTF_8)

                val encrypted = directCrypto.encrypt(contactPubKey, payload)
                    ?: return@withContext Result.failure(Exception("Encryption failed"))

                val recipientRelayId = getRecipientRelayId(conversationId)
                val inboxMailbox = directCrypto.deriveInboxMailbox(contactPubKey)
                val sharedMailbox = directCrypto.deriveMailbox(contactPubKey)
                val client = app.relayClient

                // The inbox path runs first, and a sealing failure, failed store or thrown
                // exception leaves the shared mailbox to carry the payload.
                var inboxDelivered = false
                if (inboxMailbox != null) {
                    val sealed = directCrypto.sealInboxMessage(
                        contactPubKey = contactPubKey,
                        messageId = controlSealedMessageId(control),
                        plaintext = payload
                    )
                    if (sealed == null) {
                        Log.w(TAG, "Control inbox sealing failed; shared-mailbox path will be attempted")
                    } else {
                        try {
                            val result = client.storeBlob(inboxMailbox, sealed, recipientRelayId)
                            inboxDelivered = result.isSuccess
                        } catch (e: Exception) {
                            // Inbox store failure falls through to the shared mailbox.
                        }
                    }
                }

                // The send succeeds if either the inbox or the shared mailbox stored the blob.
                var sharedDelivered = false
                if (sharedMailbox != null) {
                    try {
                        sharedDelivered = client.storeBlob(sharedMailbox, encrypted, recipientRelayId).isSuccess
                    } catch (e: Exception) {
                        // Counted as not delivered.
                    }
                }

                // Failure only when neither mailbox stored the blob; one successful store is
                // enough.
                if (!sharedDelivered && !inboxDelivered) {
                    return@withContext Result.failure(Exception("Control send failed"))
                }
                Result.success(Unit)
            } catch (e: Exception) {
                // Exceptions from lookup, key retrieval or encryption end up here as a failed
                // Result instead of propagating.
                Log.e(TAG, "Send control failed: ${e.message}")
                Result.failure(e)
            }
        }

    /**
     * Message id for a sealed control payload. A non-empty `id` wins; otherwise a
     * non-empty `message_id` gives an id built from type, action, message id and
     * timestamp. Payloads with neither get a random id.
     */
    private fun controlSealedMessageId(control: JSONObject): String {
        // optString returns an empty string for an absent key, so the emptiness check also covers
        // a missing "id".
        val id = control.optString("id")
        if (id.isNotEmpty()) return id
        val messageId = control.optString("message_id")
        if (messageId.isNotEmpty()) {
            // With "message_id" "m1", no "type" or "action", and "timestamp" 5, this gives
            // "control:control:event:m1:5". A missing timestamp falls back to the current time, so
            // that id differs on every call.
            return "control:${control.optString("type", "control")}:${control.optString("action").takeIf { it.isNotEmpty() } ?: "event"}:$messageId:${control.optLong("timestamp", System.currentTimeMillis())}"
        }
        return "control:${UUID.randomUUID()}"
    }
}
