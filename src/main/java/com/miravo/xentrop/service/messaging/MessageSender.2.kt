package com.miravo.xentrop.service.messaging

import android.util.Log
import com.miravo.xentrop.data.entity.OutboxEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Handles sending messages through the relay.
 */
class MessageSender(
    private val directCrypto: DirectCrypto
) {

    companion object {
        private const val TAG = "MessageSender"
    }

    /**
     * Queues a control envelope in the outbox for later delivery; returns success without queuing
     * when the conversation is skipped.
     */
    private suspend fun persistControlForDelivery(
        conversationId: String,
        controlId: String,
        envelope: JSONObject
    ): Result<Unit> = withContext(Dispatchers.IO) {
        val conversation = getDatabase().conversationDao().getConversation(conversationId)
            ?: return@withContext Result.failure(Exception("Conversation not found"))
        // Nothing is queued for saved messages or blocked contacts
        if (conversation.isSavedMessages()) return@withContext Result.success(Unit)
        val contact = conversation.contactId?.let { getDatabase().contactDao().getContact(it) }
        // A missing contact is not treated as blocked.
        if (contact?.isBlocked == true) return@withContext Result.success(Unit)

        val recipientPubKey = directCrypto.getContactPublicKey(conversationId)
            ?: return@withContext Result.failure(Exception("No contact public key"))

        // The same plaintext feeds both the encrypted payload and the sealed envelope.
        val innerBytes = envelope.toString().toByteArray(Charsets.UTF_8)
        val encryptedPayloadBytes = directCrypto.encrypt(recipientPubKey, innerBytes)
            ?: return@withContext Result.failure(Exception("Encryption failed"))

        val relayRecipientId = getRecipientRelayId(conversationId)
        val inboxMailboxHex = directCrypto.deriveInboxMailbox(recipientPubKey)
        // Sealing is only tried when an inbox mailbox was derived, so a null mailbox always leaves
        // this null.
        val sealedEnvelopeBytes = inboxMailboxHex?.let {
            directCrypto.sealInboxMessage(recipientPubKey, controlId, innerBytes)
        }
        // Falls back to the conversation-derived mailbox when the key-derived one is unavailable
        val mailboxIdHex = (directCrypto.deriveMailbox(recipientPubKey)
            ?: directCrypto.deriveMailboxForConversation(conversationId))
        // At least one route must exist, either a sealed inbox envelope or a mailbox; either alone
        // is enough to queue.
        if (sealedEnvelopeBytes == null && mailboxIdHex == null) {
            return@withContext Result.failure(Exception("No control mailbox"))
        }

        val inserted = getDatabase().outboxDao().insertIfAbsent(
            OutboxEntity(
                messageId = controlId,
                sealedEnvelope = sealedEnvelopeBytes,
                inboxMailboxHex = inboxMailboxHex,
                encryptedPayload = encryptedPayloadBytes,
                mailboxIdHex = mailboxIdHex,
                recipientId = relayRecipientId
            )
        )
        // -1 means a row for this controlId already exists, so that row is woken for retry instead
        // of duplicated.
        if (inserted == -1L) {
            getDatabase().outboxDao().wakeForImmediateRetryIfNotSending(controlId)
            Log.d(TAG, "Durable control envelope already queued ${controlId.take(18)}...")
        } else {
            Log.d(TAG, "Queued durable control envelope ${controlId.take(18)}...")
        }
        Result.success(Unit)
    }
}
