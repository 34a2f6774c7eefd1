package com.miravo.xentrop.service.messaging

import android.util.Log
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.data.XentropDatabase
import com.miravo.xentrop.data.entity.MessageEntity
import com.miravo.xentrop.data.entity.OutboxEntity
import com.miravo.xentrop.network.RelayClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MessageSender(
    private val directCrypto: DirectCrypto,
    private val messageEvents: MutableSharedFlow<MessageEvent>,
) {
    companion object {
        private const val TAG = "MessageSender"
        private const val MAX_INLINE_VIDEO_POSTER_BYTES = 32 * 1024
        private const val RELAY_BLOB_BASE64_LIMIT_BYTES = 45_000_000L
    }

    private val app: XentropApp = XentropApp.instance
    /**
     * These getters read from the app instance on every access instead of caching it at
     * construction.
     */
    private val database: XentropDatabase get() = app.database
    private val relayClient: RelayClient get() = app.relayClient

    /**
     * Encrypts [envelope] for the conversation's contact and stores the message together
     * with its outbox row in one transaction, so delivery can proceed from the outbox.
     *
     * Saved-messages conversations only store the message (status 2), without an outbox row.
     * Fails when the conversation is missing, the contact is blocked, no public key is
     * known or encryption fails.
     */
    private suspend fun persistForDelivery(
        conversationId: String,
        message: MessageEntity,
        envelope: JSONObject,
        mediaFilePath: String?,
        mediaMailboxAddress: String?,
        mediaUploadKind: String? = null,
        mediaUploadUrl: String? = null,
        lastMessageText: String? = null,
        lastMessageTime: Long? = null,
        localSeqNum: Long? = null,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // Every outgoing send must map to a real conversation; refuse to enqueue otherwise.
        val conversation = database.conversationDao().getConversation(conversationId)
        if (conversation == null) {
            Log.e(TAG, "BUG: conversation $conversationId not found — cannot send")
            return@withContext Result.failure(Exception("Conversation not found"))
        }

        // Saved-messages sends return here, before the blocked check, key lookup and encryption,
        // so no outbox row is ever written for them.
        if (conversation.isSavedMessages) {
            val saved = message.copy(status = 2)
            if (lastMessageText != null && lastMessageTime != null && localSeqNum != null) {
                database.sendTransactionDao().persistSavedTextSend(
                    saved, lastMessageText, lastMessageTime, localSeqNum,
                )
            } else {
                database.messageDao().insert(saved)
            }
            return@withContext Result.success(Unit)
        }
        val contact = conversation.contactId?.let { cid ->
            database.contactDao().getContact(cid)
        }
        // A conversation without a contact, or whose contact row is missing, is not treated as
        // blocked.
        if (contact?.isBlocked == true) {
            Log.w(TAG, "Blocked contact send suppressed for conversation ${conversationId.take(8)}")
            return@withContext Result.failure(Exception("Contact is blocked"))
        }

        // Resolve the recipient's public key.
        val recipientPublicKey = directCrypto.getContactPublicKey(conversationId)
        if (recipientPublicKey == null) {
            Log.e(TAG, "BUG: no public key for conversation $conversationId — cannot send")
            return@withContext Result.failure(Exception("No contact public key"))
        }

        // The same UTF-8 bytes of the envelope feed both the fallback ciphertext and the sealed
        // inbox copy, so both forms carry identical content.
        val plaintextForFallbackEncrypt = envelope.toString().toByteArray(Charsets.UTF_8)
        val encrypted = directCrypto.encrypt(recipientPublicKey, plaintextForFallbackEncrypt)
        if (encrypted == null) {
            Log.e(TAG, "BUG: encryption failed for conversation $conversationId")
            return@withContext Result.failure(Exception("Encryption failed"))
        }

        // Get recipient's relay ID for routing
        val recipientRelayId = getRecipientRelayId(conversationId)

        val inboxMailbox = directCrypto.deriveInboxMailbox(recipientPublicKey)
        // A sealed inbox copy is made only when an inbox mailbox can be derived; otherwise the
        // outbox row has a null ciphertext and only the fallback ciphertext is stored.
        val sealedInbox = if (inboxMailbox != null) {
            directCrypto.sealInboxMessage(recipientPublicKey, message.id, plaintextForFallbackEncrypt)
        } else {
            null
        }

        // When no mailbox can be derived from the public key, the address is derived from the
        // conversation id instead.
        val mailboxAddress = directCrypto.deriveMailbox(recipientPublicKey)
            ?: directCrypto.deriveMailboxForConversation(conversationId)

        val outbox = OutboxEntity(
            messageId = message.id,
            ciphertext = sealedInbox,
            inboxMailbox = inboxMailbox,
            ciphertextFallback = encrypted,
            mailboxAddress = mailboxAddress,
            recipientRelayId = recipientRelayId,
            mediaFilePath = mediaFilePath,
            mediaMailboxAddress = mediaMailboxAddress,
            mediaUploadKind = mediaUploadKind,
            mediaUploadUrl = mediaUploadUrl,
        )

        // The variant that takes the last-message text, time and sequence number runs only when
        // all three are non-null; if any one is missing, only the message and outbox row are
        // persisted.
        if (lastMessageText != null && lastMessageTime != null && localSeqNum != null) {
            database.sendTransactionDao().persistTextSend(
                message, outbox, lastMessageText, lastMessageTime, localSeqNum,
            )
        } else {
            database.sendTransactionDao().persistSend(message, outbox)
        }

        Log.i(TAG, "Persisted message ${message.id.take(8)}... — delivery is now inevitable")
        Result.success(Unit)
    }
}
