package com.miravo.xentrop.service.messaging

import android.util.Log
import com.miravo.xentrop.crypto.CryptoManager
import com.miravo.xentrop.data.XentropDatabase
import com.miravo.xentrop.data.entity.ContactEntity
import com.miravo.xentrop.data.entity.ConversationEntity
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * DirectCrypto - Integration layer for direct 1:1 encryption in messaging.
 * 
 * Provides direct 1:1 encryption helpers for messaging operations.
 */
@Singleton
class DirectCrypto @Inject constructor(
    private val cryptoManager: CryptoManager,
    private val database: XentropDatabase
) {
    companion object {
        private const val TAG = "DirectCrypto"
        // Weekly epochs.
        private const val EPOCH_INTERVAL_MS = 604_800_000L
        
        /**
         * Integer division of Unix time in milliseconds by 7 days (604,800,000 ms), so the value
         * changes only on multiples of 7 days from the Unix epoch, not on local calendar weeks.
         * Example: 1,209,600,000 ms gives epoch 2, and 1,814,399,999 ms still gives 2.
         */
        fun currentEpoch(): Long = System.currentTimeMillis() / EPOCH_INTERVAL_MS
        /**
         * Clamped so it is never negative; in epoch 0 it returns 0, the same as the current epoch.
         */
        fun previousEpoch(): Long = (currentEpoch() - 1).coerceAtLeast(0)
    }
    
    // ========== 1:1 Direct Encryption ==========
    
    /**
     * Encrypt a message for a contact using 1:1 direct encryption.
     */
    suspend fun encrypt(
        contactPublicKey: ByteArray,
        plaintext: ByteArray
    ): ByteArray? = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher so callers may invoke it from the main thread.
        cryptoManager.directEncrypt(contactPublicKey, plaintext)
    }
    
    /**
     * Decrypt a message using 1:1 direct encryption.
     */
    suspend fun decrypt(
        contactPublicKey: ByteArray,
        encrypted: ByteArray
    ): ByteArray? = withContext(Dispatchers.IO) {
        cryptoManager.directDecrypt(contactPublicKey, encrypted)
    }

    /**
     * Seal an inbox-targeted message. The recipient opens it with openSealedInboxMessage().
     */
    suspend fun sealInboxMessage(
        recipientPublicKey: ByteArray,
        messageId: String,
        envelope: ByteArray
    ): ByteArray? = withContext(Dispatchers.IO) {
        cryptoManager.sealInboxMessage(recipientPublicKey, messageId, envelope)
    }

    /**
     * Open a sealed inbox message blob.
     */
    suspend fun openSealedInboxMessage(
        sealedBlob: ByteArray
    ) = withContext(Dispatchers.IO) {
        // The return type is whatever CryptoManager.openSealedInboxMessage returns.
        cryptoManager.openSealedInboxMessage(sealedBlob)
    }
    
    // ========== Convenience methods for messaging ==========
    
    /**
     * Encrypt a message for a specific conversation.
     * Looks up the contact for the conversation and uses their public key.
     * For Saved Messages (self-conversation), uses key-to-self encryption.
     */
    suspend fun encryptForConversation(
        conversationId: String,
        plaintext: ByteArray
    ): ByteArray? = withContext(Dispatchers.IO) {
        val conversation = database.conversationDao().getConversation(conversationId)
        if (conversation == null) {
            Log.e(TAG, "Conversation not found: $conversationId")
            return@withContext null
        }
        
        // Handle self-encryption for Saved Messages
        if (conversation.isSavedMessages) {
            return@withContext encryptForSelf(plaintext)
        }
        
        val contactId = conversation.contactId
        if (contactId == null) {
            Log.e(TAG, "No contact ID for conversation: $conversationId")
            return@withContext null
        }
        val contact = database.contactDao().getContact(contactId)
        if (contact == null) {
            Log.e(TAG, "Contact not found for conversation: $conversationId")
            return@withContext null
        }

        encrypt(contact.publicKey, plaintext)
    }
    
    /**
     * Decrypt a message from a specific conversation.
     * Looks up the contact for the conversation and uses their public key.
     * For Saved Messages (self-conversation), uses key-to-self decryption.
     */
    suspend fun decryptFromConversation(
        conversationId: String,
        encrypted: ByteArray
    ): ByteArray? = withContext(Dispatchers.IO) {
        val conversation = database.conversationDao().getConversation(conversationId)
        if (conversation == null) {
            Log.e(TAG, "Conversation not found: $conversationId")
            return@withContext null
        }
        
        // Handle self-decryption for Saved Messages
        if (conversation.isSavedMessages) {
            return@withContext decryptFromSelf(encrypted)
        }
        
        val contactId = conversation.contactId
        if (contactId == null) {
            Log.e(TAG, "No contact ID for conversation: $conversationId")
            return@withContext null
        }
        val contact = database.contactDao().getContact(contactId)
        if (contact == null) {
            Log.e(TAG, "Contact not found for conversation: $conversationId")
            return@withContext null
        }

        decrypt(contact.publicKey, encrypted)
    }
    
    /**
     * Encrypt a message for yourself (Saved Messages).
     * Uses direct encryption to our own public key.
     */
    suspend fun encryptForSelf(
        plaintext: ByteArray
    ): ByteArray? = withContext(Dispatchers.IO) {
        // For self-encryption, we encrypt to our own public key
        val myPublicKey = cryptoManager.getPublicKey() ?: return@withContext null
        // Our own public key is passed as the peer key, so only this identity can decrypt with
        // decryptFromSelf.
        cryptoManager.directEncrypt(myPublicKey, plaintext)
    }
    
    /**
     * Decrypt a message from yourself (Saved Messages).
     */
    suspend fun decryptFromSelf(
        encrypted: ByteArray
    ): ByteArray? = withContext(Dispatchers.IO) {
        val myPublicKey = cryptoManager.getPublicKey() ?: return@withContext null
        // Must use the same own key as encryptForSelf. It returns null when no key is available,
        // as opposed to the error from a failed decrypt.
        cryptoManager.directDecrypt(myPublicKey, encrypted)
    }
    
    /**
     * Derive a deterministic mailbox ID for a contact.
     *
     * @param contactPublicKey The contact's public key
     * @param epoch The epoch to use (defaults to current)
     * @return Mailbox ID, or null if derivation fails
     */
    suspend fun deriveMailbox(contactPublicKey: ByteArray, epoch: Long = currentEpoch()): String? = withContext(Dispatchers.IO) {
        // The result depends on the epoch, so with the default it changes every 7 days. Both sides
        // get the same ID only when they use the same epoch.
        cryptoManager.deriveDirectMailbox(contactPublicKey, epoch)
    }
    
    /**
     * Derive mailbox ID for a conversation (uses stored contact key or self).
     */
    suspend fun deriveMailboxForConversation(conversationId: String, epoch: Long = currentEpoch()): String? = withContext(Dispatchers.IO) {
        val conversation = database.conversationDao().getConversation(conversationId)
        if (conversation == null) {
            Log.e(TAG, "Conversation not found: $conversationId")
            return@withContext null
        }
        
        // Handle mailbox derivation for Saved Messages (self)
        if (conversation.isSavedMessages) {
            return@withContext deriveSavedMessagesMailbox(epoch)
        }
        
        val contactId = conversation.contactId
        if (contactId == null) {
            Log.e(TAG, "No contact ID for conversation: $conversationId")
            return@withContext null
        }
        val contact = database.contactDao().getContact(contactId)
        if (contact == null) {
            Log.e(TAG, "Contact not found for conversation: $conversationId")
            return@withContext null
        }

        deriveMailbox(contact.publicKey, epoch)
    }

    /**
     * Derive the inbox mailbox for a public key.
     * Uses a single long-lived mailbox per identity (no epoch rotation).
     */
    suspend fun deriveInboxMailbox(publicKey: ByteArray): String? = withContext(Dispatchers.IO) {
        try {
            // The separator is appended directly to the key with no length prefix. It keeps the
            // inbox ID apart from the call ID derived from the same key. Changing either string
            // moves the mailbox for every identity.
            val domainSep = "inbox".toByteArray(Charsets.UTF_8)
            val input = publicKey + domainSep
            val hash = java.security.MessageDigest.getInstance("SHA-256").digest(input)
            // SHA-256 gives 32 bytes, which is 64 hex characters; take(32) keeps the first 16
            // bytes as a lowercase hex ID. Every peer must hash and truncate the same way, or
            // messages go to a different mailbox.
            hash.joinToString("") { "%02x".format(it) }.take(32)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to derive inbox mailbox: ${e.message}")
            null
        }
    }

    suspend fun getMyInboxMailbox(): String? = withContext(Dispatchers.IO) {
        // Null when no own public key is available; no mailbox is derived.
        val pk = cryptoManager.getPublicKey() ?: return@withContext null
        deriveInboxMailbox(pk)
    }

    /**
     * Derive the call-signaling mailbox for a public key.
     * Long-lived, no epoch rotation, so any peer with our public key
     * can route call signals to us.
     */
    suspend fun deriveCallMailbox(publicKey: ByteArray): String? = withContext(Dispatchers.IO) {
        try {
            // Must stay different from the "inbox" separator so call signals and inbox messages
            // never share a mailbox.
            val domainSep = "call_inbox".toByteArray(Charsets.UTF_8)
            val input = publicKey + domainSep
            val hash = java.security.MessageDigest.getInstance("SHA-256").digest(input)
            hash.joinToString("") { "%02x".format(it) }.take(32)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to derive call mailbox: ${e.message}")
            null
        }
    }

    /** Returns the long-lived mailbox we listen on for incoming call signaling. */
    suspend fun getMyCallMailbox(): String? = withContext(Dispatchers.IO) {
        val pk = cryptoManager.getPublicKey() ?: return@withContext null
        deriveCallMailbox(pk)
    }

    /**
     * Derive mailbox for Saved Messages (self-communication).
     * Uses our own public key.
     */
    suspend fun deriveSavedMessagesMailbox(epoch: Long = currentEpoch()): String? = withContext(Dispatchers.IO) {
        // Same derivation as a contact mailbox, keyed by our own public key, so it rotates with
        // the epoch too.
        val myPublicKey = cryptoManager.getPublicKey() ?: return@withContext null
        cryptoManager.deriveDirectMailbox(myPublicKey, epoch)
    }
    
    /**
     * Add a new contact with complete information.
     * Creates the contact and a 1:1 conversation.
     * If the contact already exists (same public key), re-adds the conversation
     * instead of creating a duplicate contact.
     */
    suspend fun addContact(
        name: String,
        publicKey: ByteArray,
        phoneNumber: String? = null,
        relayId: String? = null,
        avatarBlobId: String? = null,
        avatarDownloadToken: String? = null
    ): Result<String> = withContext(Dispatchers.IO) {
        // The mailbox is derived before the existing-contact check. A derivation failure therefore
        // fails the call even when the contact and conversation already exist. The value is used
        // only when a conversation is inserted.
        try {
            // Derive the current direct mailbox for messaging.
            val mailboxId = deriveMailbox(publicKey) ?: return@withContext Result.failure(Exception("Failed to derive mailbox"))

            // Check if contact already exists by public key
            val existingContact = database.contactDao().getContactByPublicKey(publicKey)
            if (existingContact != null) {
                // Contact exists - update info if we have new data
                val updatedName = if (existingContact.displayName.isNullOrBlank() || existingContact.displayName == "Contact") {
                    name
                } else {
                    existingContact.displayName
                }
                // Null arguments keep the stored values, so this method can fill or change profile
                // fields but never clear them.
                val updatedContact = existingContact.copy(
                    displayName = updatedName,
                    phoneNumber = phoneNumber ?: existingContact.phoneNumber,
                    relayId = relayId ?: existingContact.relayId,
                    avatarBlobId = avatarBlobId ?: existingContact.avatarBlobId,
                    avatarDownloadToken = avatarDownloadToken ?: existingContact.avatarDownloadToken,
                    updatedAt = System.currentTimeMillis()
                )
                // Only update the contact row if profile fields changed.
                val profileChanged =
                    updatedContact.displayName != existingContact.displayName ||
                        updatedContact.phoneNumber != existingContact.phoneNumber ||
                        updatedContact.relayId != existingContact.relayId ||
                        updatedContact.avatarBlobId != existingContact.avatarBlobId ||
                        updatedContact.avatarDownloadToken != existingContact.avatarDownloadToken
                // updatedAt is left out of the comparison, so a call with no new profile data
                // writes nothing.
                if (profileChanged) {
                    database.contactDao().update(updatedContact)
                }

                // Check if conversation exists
                val existingConversation = database.conversationDao().getConversationByContact(existingContact.id)
                // An existing conversation is returned unchanged; its stored mailbox is not
                // refreshed here.
                if (existingConversation != null) {
                    Log.i(TAG, "Contact and conversation already exist: ${existingConversation.id}")
                    return@withContext Result.success(existingConversation.id)
                }

                // Re-add conversation for existing contact
                val conversationId = UUID.randomUUID().toString()
                val newConversation = ConversationEntity(
                    id = conversationId,
                    contactId = existingContact.id,
                    isGroup = false,
                    mailboxAddress = mailboxId,
                    createdAt = System.currentTimeMillis()
                )
                database.conversationDao().insert(newConversation)
                Log.i(TAG, "Re-added conversation for existing contact: ${existingContact.id} -> $conversationId")
                return@withContext Result.success(conversationId)
            }

            // New contact - create both contact and conversation
            val contactId = UUID.randomUUID().toString()
            val contact = ContactEntity(
                id = contactId,
                displayName = name,
                phoneNumber = phoneNumber,
                publicKey = publicKey,
                0,
                avatarBlobId = avatarBlobId,
                avatarDownloadToken = avatarDownloadToken,
                relayId = relayId,
                createdAt = System.currentTimeMillis()
            )
            // Contact is inserted before the conversation. If the conversation insert throws, the
            // contact row stays. A later call with the same key takes the existing-contact branch
            // and adds the conversation there.
            database.contactDao().insert(contact)

            val conversationId = UUID.randomUUID().toString()
            val conversation = ConversationEntity(
                id = conversationId,
                contactId = contactId,
                isGroup = false,
                mailboxAddress = mailboxId,
                createdAt = System.currentTimeMillis()
            )
            database.conversationDao().insert(conversation)

            Log.i(TAG, "Contact added: $contactId, conversation: $conversationId, mailbox: $mailboxId")
            Result.success(conversationId)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to add contact: ${e.message}")
            Result.failure(e)
        }
    }
    
    /**
     * Get contact public key for a conversation.
     */
    suspend fun getContactPublicKey(conversationId: String): ByteArray? = withContext(Dispatchers.IO) {
        val conversation = database.conversationDao().getConversation(conversationId)
        // Saved Messages returns null here rather than our own key; callers must handle self
        // separately.
        if (conversation == null || conversation.isSavedMessages) {
            return@withContext null
        }

        val contactId = conversation.contactId ?: return@withContext null
        val contact = database.contactDao().getContact(contactId)
        contact?.publicKey
    }
    
    /**
     * Update the mailbox ID for a conversation to the one derived for the given epoch.
     */
    suspend fun updateMailboxForConversation(conversationId: String, epoch: Long = currentEpoch()): Boolean = withContext(Dispatchers.IO) {
        // Any lookup or derivation failure returns false and leaves the stored mailbox unchanged.
        val newMailboxId = deriveMailboxForConversation(conversationId, epoch)
        if (newMailboxId == null) {
            Log.e(TAG, "Failed to derive new mailbox for $conversationId")
            return@withContext false
        }

        // Stores whatever epoch was passed, so passing an older epoch moves the conversation back
        // to that epoch's mailbox.
        database.conversationDao().updateMailbox(conversationId, newMailboxId)
        Log.d(TAG, "Updated mailbox for $conversationId to $newMailboxId (epoch $epoch)")
        true
    }
}
