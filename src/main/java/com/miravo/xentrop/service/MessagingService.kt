package com.miravo.xentrop.service

import android.content.Context
import android.util.Base64
import android.util.Log
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.service.messaging.DirectCrypto
import com.miravo.xentrop.service.messaging.MessageEvent
import com.miravo.xentrop.service.messaging.MessageProcessor
import com.miravo.xentrop.service.messaging.MessageSender
import com.miravo.xentrop.service.messaging.OutboxManager
import com.miravo.xentrop.service.messaging.SyncManager
import com.miravo.xentrop.service.messaging.broadcastProfileUpdate
import com.miravo.xentrop.service.messaging.sendTextMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first

/**
 * Orchestrator for all messaging operations.
 * 
 * Delegates to specialized modules:
 * - DirectCrypto: contacts and mailbox derivation
 * - MessageProcessor: incoming messages and pending media
 * - SyncManager: conversation and inbox synchronization
 * - MessageSender: outgoing messages (text, image, voice), receipts
 * - OutboxManager: outbox draining
 */
class MessagingService(private val context: Context) {
    
    companion object {
        private const val TAG = "MessagingService"
        
        // Message type identifiers
        const val MSG_TYPE_TEXT = "text"
        const val MSG_TYPE_IMAGE = "image"
        const val MSG_TYPE_VOICE = "voice"
        const val MSG_TYPE_VIDEO = "video"
        const val MSG_TYPE_FILE = "file"
        const val MSG_TYPE_MEDIA = "media"
        const val MSG_TYPE_RECEIPT = "receipt"
        const val MSG_TYPE_CONTROL = "control"
        
        // Control message types
        const val CTRL_TYPING = "typing"
        const val CTRL_STOP_TYPING = "stop_typing"
        const val CTRL_EDIT_MESSAGE = "edit"
        const val CTRL_DELETE_MESSAGE = "delete"
        const val CTRL_DELETE_FOR_EVERYONE = "delete_everyone"
        const val CTRL_VIEWED = "viewed"
    }
    
    // Shared event flow for UI updates
    private val _messageEvents = MutableSharedFlow<MessageEvent>()
    val messageEvents: SharedFlow<MessageEvent> = _messageEvents
    
    // Lazy initialization of delegate modules
    val directCrypto: DirectCrypto by lazy {
        // lazy defaults to synchronized initialization, so concurrent callers share a single
        // instance.
        DirectCrypto(XentropApp.instance.cryptoManager, XentropApp.instance.database)
    }
    
    val messageProcessor: MessageProcessor by lazy {
        // The callbacks are lambdas, so messageSender is only constructed when one of them first
        // runs, not when messageProcessor is built.
        MessageProcessor(_messageEvents, directCrypto).apply {
            // Wire up cross-module callbacks
            sendDeliveryReceipt = { conversationId, messageId ->
                this@MessagingService.sendDeliveryReceipt(conversationId, messageId)
            }
            sendReadReceipt = { conversationId, messageId ->
                this@MessagingService.sendReadReceipt(conversationId, messageId)
            }
            sendProfileUpdate = { contactPublicKey ->
                messageSender.sendProfileUpdateToContact(contactPublicKey)
            }
        }
    }
    
    val syncManager: SyncManager by lazy {
        // Creating syncManager also forces creation of messageProcessor and directCrypto.
        SyncManager(messageProcessor, _messageEvents, directCrypto)
    }
    
    val messageSender: MessageSender by lazy {
        MessageSender(directCrypto, _messageEvents)
    }
    
    val outboxManager: OutboxManager by lazy {
        OutboxManager(_messageEvents)
    }
    
    /**
     * Initialize the messaging service.
     */
    suspend fun initialize() = withContext(Dispatchers.IO) {
        // Order matters below: rows stuck in "sending" are reset to pending before the first drain
        // so the drain picks them up, and the drain runs once before the periodic drain starts.
        Log.i(TAG, "Initializing messaging service")
        
        // Ensure identity exists
        XentropApp.instance.cryptoManager.initialize()
        
        if (XentropApp.instance.cryptoManager.hasIdentity()) {
            val publicKey = XentropApp.instance.cryptoManager.getPublicKey()
            if (publicKey != null) {
                // Logs only the first 4 bytes as hex, e.g. bytes 0a ff 10 03 become "0aff1003".
                val keyPreview = publicKey.take(4).joinToString("") { "%02x".format(it) }
                Log.i(TAG, "Identity: $keyPreview...")
            } else {
                // No public key available — initialize again
                XentropApp.instance.cryptoManager.initialize()
            }
        }
        
        // One-time mailbox migration (version-gated)
        runOnceMailboxMigration()
        
        // Reset any messages stuck in "sending" state
        XentropApp.instance.database.outboxDao().resetAllSendingToPending()
        
        // Drain any pending outbox messages from previous session
        outboxManager.drainOutbox()
        
        // Start periodic outbox drain
        outboxManager.startPeriodicDrain()
        
        // Evict old media files
        XentropApp.instance.mediaService.evictOldMedia()
        
        // Retry pending media downloads
        messageProcessor.retryAllPendingMedia()
        
        // Refresh contact avatars in the background
        XentropApp.instance.applicationScope.launch(Dispatchers.IO) {
            // Launched on the application scope, so initialize returns without waiting and the
            // refresh outlives the caller.
            XentropApp.instance.contactAvatarService.refreshMissingAvatars()
        }
        
        // Avatar audit: verify every linked contact avatar key is in the local cache.
        // Runs 15s after init.
        // For any cache miss, sends a profile update to the contact.
        XentropApp.instance.applicationScope.launch(Dispatchers.IO) {
            // 15 000 ms after initialize reaches this point, not after app start.
            kotlinx.coroutines.delay(15_000)
            try {
                val avatarService = XentropApp.instance.contactAvatarService
                val contactDao = XentropApp.instance.database.contactDao()
                // Read once before the loop. If there is no identity key this is null and no
                // contact is skipped as our own.
                val myPublicKey = XentropApp.instance.cryptoManager.getPublicKey()
                
                // A send failure for one contact is caught inside the loop and the audit
                // continues. A failure in the cache or DAO calls ends the loop for all remaining
                // contacts.
                contactDao.getAllContactsList().filter { it.avatarBlobId != null }.forEach { contact ->
                    val contactId = contact.id
                    // Don't fetch/audit our own avatar here
                    if (myPublicKey != null && contact.publicKey.contentEquals(myPublicKey)) return@forEach
                    
                    // Cache hit — nothing to do
                    if (avatarService.getCachedAvatarPath(contactId) != null) return@forEach
                    
                    Log.w(TAG, "Avatar audit: cache miss for $contactId — clearing stale key and broadcasting retry")
                    
                    // Clear the stale cached path so we don't keep reporting the same miss
                    // The blob ID and download token are written back unchanged; only the local
                    // path and updatedAt change.
                    contactDao.updateAvatar(
                        contactId = contact.id,
                        blobId = contact.avatarBlobId,
                        downloadToken = contact.avatarDownloadToken,
                        localPath = null,
                        updatedAt = System.currentTimeMillis()
                    )
                    
                    // Send a profile update to the contact
                    try {
                        // A send error is caught just below and logged for this contact only.
                        messageSender.sendProfileUpdateToContact(
                            contactPublicKey = contact.publicKey
                        )
                    } catch (e: Exception) {
                        // Only the first 8 characters of the contact ID are logged.
                        Log.w(TAG, "Avatar audit retry broadcast failed for ${contactId.take(8)}: ${e.message}")
                    }
                }
            } catch (e: Exception) {
                // The audit is not rescheduled after a failure; it runs again only on the next
                // initialize.
                Log.w(TAG, "Avatar audit failed: ${e.message}")
            }
        }
        
        Log.i(TAG, "Messaging service initialized")
    }
    
    /**
     * One-time mailbox migration, gated by a version stored in SharedPreferences.
     * Re-derives the mailbox address of each conversation and stores it where it differs.
     */
    private suspend fun runOnceMailboxMigration() {
        val app = XentropApp.instance
        val anyPrefs = app.getSharedPreferences("xentrop_migrations", Context.MODE_PRIVATE)

        // Already migrated
        if (anyPrefs.getInt("mailbox_migration_version", 0) >= 1) {
            return
        }

        try {
            val conversations = app.database.conversationDao().getAllConversationsSync()
            var fixed = 0
            for (conv in conversations) {
                if (conv.isSavedMessages) {
                    // Derived without the conversation ID, so every saved-messages conversation
                    // gets the same mailbox.
                    val correctMailbox = directCrypto.deriveSavedMessagesMailbox()
                    if (correctMailbox != null && correctMailbox != conv.mailboxAddress) {
                        app.database.conversationDao().updateMailbox(conv.id, correctMailbox)
                        fixed++
                    }
                } else if (conv.contactId != null) {
                    // Conversations that are neither saved messages nor tied to a contact are left
                    // untouched.
                    val correctMailbox = directCrypto.deriveMailboxForConversation(conv.id)
                    if (correctMailbox != null &&
                        (conv.mailboxAddress.isNullOrEmpty() || correctMailbox != conv.mailboxAddress)) {
                        app.database.conversationDao().updateMailbox(conv.id, correctMailbox)
                        fixed++
                    }
                }
            }
            // The flag is set even when a derivation returned null, so those conversations are not
            // revisited by this migration. apply() persists asynchronously.
            anyPrefs.edit().putInt("mailbox_migration_version", 1).apply()
            if (fixed > 0) {
                Log.i(TAG, "One-time mailbox migration: fixed $fixed conversations")
            }
        } catch (e: Exception) {
            // Updates written before the throw stay in place. The next start re-derives every
            // conversation and writes only those that still differ, so repeating the pass is
            // harmless.
            Log.e(TAG, "Mailbox migration failed: ${e.message}")
            // Don't flag done — retry next start.
        }
    }
    
    // ================================
    // Public API — Delegates to Modules
    // ================================
    
    /**
     * Emit a message sent event to notify UI.
     */
    suspend fun emitMessageSent(messageId: String) {
        // Suspends the caller until subscribers of messageEvents have received the event.
        _messageEvents.emit(MessageEvent.MessageSent(messageId))
    }
    
    /**
     * Emit a message failed event to notify UI.
     */
    suspend fun emitMessageFailed(messageId: String, reason: String) {
        _messageEvents.emit(MessageEvent.MessageFailed(messageId, reason))
    }
    
    // ================================
    // Identity & Contacts
    // ================================
    
    /**
     * Get this user's public key for sharing.
     */
    suspend fun getMyPublicKey(): ByteArray? = withContext(Dispatchers.IO) {
        XentropApp.instance.cryptoManager.getPublicKey()
    }
    
    /**
     * Generate a shareable link for this user.
     */
    suspend fun getShareableLink(): String? = withContext(Dispatchers.IO) {
        // Null when no identity key exists yet.
        val pubKey = getMyPublicKey() ?: return@withContext null
        // URL_SAFE uses '-' and '_' instead of '+' and '/', so the key can sit in a path segment.
        // The link carries no phone segment.
        val encoded = Base64.encodeToString(pubKey, Base64.URL_SAFE or Base64.NO_WRAP)
        buildShareableLink("xentrop://add/$encoded")
    }
    
    /**
     * Generate a web shareable link for this user.
     */
    suspend fun getWebShareableLink(): String? = withContext(Dispatchers.IO) {
        val pubKey = getMyPublicKey() ?: return@withContext null
        val encoded = Base64.encodeToString(pubKey, Base64.URL_SAFE or Base64.NO_WRAP)
        buildShareableLink("https://invite.example/add/$encoded")
    }
    
    /**
     * Build shareable link with relay, avatar blob ID, and avatar download token params.
     * Format: {base}?r=<base64url(relayId)>&a=<base64url(avatarBlobId)>&at=<base64url(avatarToken)>
     */
    private suspend fun buildShareableLink(baseLink: String): String {
        // Parameters are appended in the order r, a, at, each skipped when null or blank. A relay
        // ID of "r1" gives "?r=cjE=" after the base link.
        val preferences = XentropApp.instance.preferences
        val params = mutableListOf<String>()
        
        // Add relay ID
        val relayId = preferences.getRelayId()
        if (!relayId.isNullOrBlank()) {
            params.add("r=${encodeLinkParam(relayId)}")
        }
        
        // Add avatar blob ID (URL-safe base64)
        val avatarBlobId = preferences.profilePhotoBlobId.first()
        if (!avatarBlobId.isNullOrBlank()) {
            params.add("a=${encodeLinkParam(avatarBlobId)}")
        }
        
        // Add avatar download token
        val avatarToken = preferences.profilePhotoDownloadToken.first()
        if (!avatarToken.isNullOrBlank()) {
            params.add("at=${encodeLinkParam(avatarToken)}")
        }
        
        return if (params.isNotEmpty()) {
            "$baseLink?${params.joinToString("&")}"
        } else {
            baseLink
        }
    }
    
    /**
     * Add a contact by public key.
     */
    suspend fun addContact(
        publicKey: ByteArray, 
        displayName: String? = null
    ): Result<String> {
        // Without a display name the contact is stored as "Contact".
        return directCrypto.addContact(displayName ?: "Contact", publicKey)
    }
    
    /**
     * Add a contact from a shareable link.
     * Extracts the public key, phone, relay ID and avatar parameters from the link.
     * If the link carries an avatar, it is fetched right after the contact is added.
     */
    suspend fun addContactFromLink(
        link: String,
        displayName: String? = null,
        phoneNumber: String? = null,
        relayId: String? = null
    ): Result<String> = withContext(Dispatchers.IO) {
        // An unparseable link fails before any database work.
        val parsed = parseShareableLink(link)
            ?: return@withContext Result.failure(Exception("Invalid link format"))
        
        try {
            // Use phone from link if not overridden
            val finalPhone = phoneNumber ?: parsed.phone
            // Use relay from link if not overridden
            val finalRelay = relayId ?: parsed.relayId
            // Use phone as fallback display name if no display name provided
            val effectiveName = displayName ?: finalPhone ?: "Contact"
            
            // Name fallback order is displayName, then phone, then "Contact". Phone and relay from
            // the arguments take precedence over those in the link.
            val result = directCrypto.addContact(
                effectiveName,
                parsed.publicKey,
                finalPhone,
                finalRelay,
                parsed.avatarBlobId,
                parsed.avatarDownloadToken
            )
            
            // Fetch the invite avatar for the new contact.
            if (result.isSuccess && parsed.avatarBlobId != null && parsed.avatarDownloadToken != null) {
                // The avatar is fetched only when the add succeeded and both blob ID and token
                // came with the link. Its failure is logged and does not change the returned
                // result.
                val contactDao = XentropApp.instance.database.contactDao()
                val contact = contactDao.getContactByPublicKey(parsed.publicKey)
                if (contact != null) {
                    val fetchResult = XentropApp.instance.contactAvatarService.updateContactAvatar(
                        contact.id, parsed.avatarBlobId, parsed.avatarDownloadToken
                    )
                    if (fetchResult.isFailure) {
                        Log.w(TAG, "Invite avatar fetch failed: ${fetchResult.exceptionOrNull()?.message}")
                    }
                }
            }
            
            result
        } catch (e: Exception) {
            // A throw after addContact has already succeeded, for example from the avatar lookup
            // or fetch, still reports failure to the caller.
            Log.e(TAG, "Failed to add contact from link: ${e.message}")
            Result.failure(e)
        }
    }
    
    /**
     * Parse a shareable link to extract public key, phone, relay ID, and avatar parameters.
     * 
     * Format: {base}/<publicKey>[/<phoneBase64>][?r=<relayId>&a=<avatarBlobId>&at=<avatarToken>]
     * Uses "-" as placeholder for phone when not available.
     * Relay param uses ?r= query param.
     * Avatar blob ID param uses ?a= (URL-safe base64 encoded).
     * Avatar token param uses ?at= (URL-safe base64 encoded).
     */
    private fun parseShareableLink(link: String): ParsedLink? {
        return try {
            // Both prefixes are removed case-sensitively. A link with neither prefix is parsed
            // as-is, its first segment taken as the key.
            val cleaned = link.trim()
                .removePrefix("xentrop://add/")
                .removePrefix("https://invite.example/add/")
            
            // Split off query params (everything after first '?')
            val mainPart = cleaned.substringBefore("?")
            // Empty when the link has no '?'.
            val queryPart = cleaned.substringAfter("?", "")
            
            val parts = mainPart.split("/")
            if (parts.isEmpty()) return null
            
            // First part is always the public key
            val publicKeyBase64 = parts[0]
            // Malformed URL-safe base64 throws here; the catch below turns it into a null result.
            // The decoded key length is not checked.
            val publicKey = Base64.decode(publicKeyBase64, Base64.URL_SAFE or Base64.NO_WRAP)
            
            // Second part is optional phone (or "-" placeholder for no phone)
            var phone: String? = null
            // The phone is read only from the second segment; "-" or an empty segment means no
            // phone, and further segments are ignored.
            if (parts.size >= 2 && parts[1].isNotEmpty() && parts[1] != "-") {
                val phoneBase64 = parts[1]
                phone = String(Base64.decode(phoneBase64, Base64.URL_SAFE or Base64.NO_WRAP), Charsets.UTF_8)
            }
            
            // Parse query params: ?r=<base64>&a=<base64>&at=<base64>
            val params = queryPart.split("&").mapNotNull { param ->
                val key = param.substringBefore("=", "")
                // Only the first '=' splits key from value, so base64 padding survives: "r=cjE="
                // yields key "r" and value "cjE=". Entries with no '=' or an empty key or value
                // are dropped, and toMap keeps the last of duplicate keys.
                val value = param.substringAfter("=", "")
                if (key.isNotEmpty() && value.isNotEmpty()) key to value else null
            }.toMap()
            
            // A bad base64 value in any of r, a or at throws and rejects the whole link, not just
            // that parameter.
            val relayId = params["r"]?.let { decodeLinkParam(it) }
            val avatarBlobId = params["a"]?.let { decodeLinkParam(it) }
            val avatarDownloadToken = params["at"]?.let { decodeLinkParam(it) }
            
            ParsedLink(
                publicKey = publicKey, 
                phone = phone, 
                relayId = relayId,
                avatarBlobId = avatarBlobId,
                avatarDownloadToken = avatarDownloadToken
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse link: ${e.message}")
            null
        }
    }
    
    /**
     * Data class for parsed shareable link contents.
     */
    private data class ParsedLink(
        val publicKey: ByteArray,
        val phone: String?,
        val relayId: String?,
        val avatarBlobId: String?,
        val avatarDownloadToken: String?
    )
    
    /**
     * URL-safe base64 encode a parameter value (for use in query params).
     * Avoids + and / characters in the encoded value.
     */
    internal fun encodeLinkParam(value: String): String {
        /**
         * Example: "r1" encodes to "cjE=". URL_SAFE without NO_PADDING keeps the '=' padding,
         * which the parser tolerates.
         */
        return Base64.encodeToString(
            value.toByteArray(Charsets.UTF_8),
            Base64.URL_SAFE or Base64.NO_WRAP
        )
    }
    
    /**
     * Decode a URL-safe base64 parameter value.
     */
    internal fun decodeLinkParam(value: String): String {
        // Throws IllegalArgumentException on malformed input; callers in this class catch it.
        return String(Base64.decode(value, Base64.URL_SAFE or Base64.NO_WRAP), Charsets.UTF_8)
    }
    
    /**
     * Get or create the Saved Messages conversation.
     */
    suspend fun getOrCreateSavedMessages(): Result<String> {
        return syncManager.getOrCreateSavedMessages()
    }
    
    // ================================
    // Message Sending
    // ================================
    
    suspend fun sendTextMessage(conversationId: String, content: String): Result<String> {
        return messageSender.sendTextMessage(conversationId, content)
    }
    
    /**
     * Send a text message with optional reply reference.
     */
    suspend fun sendTextMessageWithReply(
        conversationId: String, 
        content: String, 
        replyToMessageId: String?
    ): Result<String> {
        return messageSender.sendTextMessage(conversationId, content, replyToMessageId)
    }
    
    suspend fun sendReaction(
        conversationId: String,
        messageId: String,
        emoji: String
    ): Result<Unit> {
        return messageSender.sendReaction(conversationId, messageId, emoji)
    }
    
    /**
     * Send image or video from an encrypted file.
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
        onProgress: ((String, Float) -> Unit)? = null
    ): Result<String> {
        return messageSender.sendImageMessageFromFile(
            messageId, conversationId, localPath, encryptedFilePath,
            encryptionKey, mimeType, fileSize, caption, fileName,
            isVideo, width, height, durationMs,
            mediaBatchId, thumbnailPath, onProgress
        )
    }
    
    suspend fun sendVoiceMessage(
        conversationId: String,
        localAudioPath: String,
        encryptedData: ByteArray,
        encryptionKey: ByteArray,
        mimeType: String,
        fileSize: Long,
        durationMs: Long,
        onProgress: ((String, Float) -> Unit)? = null
    ): Result<String> {
        return messageSender.sendVoiceMessage(
            conversationId, localAudioPath, encryptedData, encryptionKey,
            mimeType, fileSize, durationMs, onProgress
        )
    }
    
    /**
     * Send voice message from encrypted file.
     */
    suspend fun sendVoiceMessageFromFile(
        messageId: String,
        conversationId: String,
        localAudioPath: String,
        encryptedFilePath: String,
        encryptionKey: ByteArray,
        mimeType: String,
        fileSize: Long,
        durationMs: Long,
        onProgress: ((String, Float) -> Unit)? = null
    ): Result<String> {
        return messageSender.sendVoiceMessageFromFile(
            messageId, conversationId, localAudioPath, encryptedFilePath,
            encryptionKey, mimeType, fileSize, durationMs, onProgress
        )
    }
    
    // ================================
    // Receipts
    // ================================
    
    suspend fun sendDeliveryReceipt(conversationId: String, messageId: String): Result<Unit> {
        return messageSender.sendDeliveryReceipt(conversationId, messageId)
    }
    
    suspend fun sendReadReceipt(conversationId: String, messageId: String): Result<Unit> {
        return messageSender.sendReadReceipt(conversationId, messageId)
    }
    
    suspend fun sendReadReceiptsForConversation(conversationId: String) {
        messageSender.sendReadReceiptsForConversation(conversationId)
    }
    
    // ================================
    // Message Management
    // ================================
    
    /**
     * Edit a previously sent text message.
     */
    suspend fun editMessage(
        conversationId: String,
        messageId: String,
        newContent: String
    ): Result<Unit> {
        return messageSender.editMessage(conversationId, messageId, newContent)
    }
    
    /**
     * Delete a message locally only.
     */
    suspend fun deleteMessageForMe(messageId: String): Result<Unit> {
        return messageSender.deleteMessageForMe(messageId)
    }
    
    /**
     * Delete a message for everyone (including recipient).
     */
    suspend fun deleteMessageForEveryone(
        conversationId: String,
        messageId: String
    ): Result<Unit> {
        return messageSender.deleteMessageForEveryone(conversationId, messageId)
    }
    
    /**
     * Send a typing indicator to the conversation.
     */
    suspend fun sendTypingIndicator(conversationId: String, isTyping: Boolean) {
        messageSender.sendTypingIndicator(conversationId, isTyping)
    }
    
    // ================================
    // Sync Operations
    // ================================
    
    /**
     * Sync messages for a single conversation.
     */
    suspend fun syncConversation(conversationId: String): Result<Int> {
        return syncManager.syncConversation(conversationId)
    }

    /**
     * Fast sync of the active conversation.
     */
    suspend fun syncActiveConversationFast(conversationId: String): Result<Int> {
        return syncManager.syncActiveConversationFast(conversationId)
    }
    
    /**
     * Sync the inbox for call-critical messages.
     */
    suspend fun syncCallCriticalInbox(): Result<Int> {
        return syncManager.syncCallCriticalInbox()
    }
    
    /**
     * Sync all conversations and inbox.
     */
    suspend fun syncAll(): Result<Int> {
        return syncManager.syncAll()
    }
    
    /**
     * Process a blob that arrived inline over the realtime socket.
     */
    suspend fun processInboundEnvelope(packBytes: String): Result<Unit> {
        return messageProcessor.processInboundEnvelope(packBytes)
    }

    /**
     * Process an incoming blob.
     */
    suspend fun processIncomingBlob(mailboxAddress: String, blobId: String, encryptedData: ByteArray): Result<Unit> {
        return messageProcessor.processIncomingBlob(mailboxAddress, blobId, encryptedData)
    }
    
    /**
     * Retry pending media (images and voice) downloads for a specific conversation.
     */
    suspend fun retryPendingMediaDownloads(conversationId: String) {
        messageProcessor.retryPendingMediaDownloads(conversationId)
    }
    
    /**
     * Retry pending media (images and voice) downloads for ALL conversations.
     */
    suspend fun retryAllPendingMedia() {
        messageProcessor.retryAllPendingMedia()
    }
    
    /**
     * Broadcast own profile (avatar + displayName) to all contacts.
     */
    suspend fun broadcastProfileUpdate(
        avatarBlobId: String? = null,
        avatarDownloadToken: String? = null,
        displayName: String? = null
    ) {
        messageSender.broadcastProfileUpdate(avatarBlobId, avatarDownloadToken, displayName)
    }
}
