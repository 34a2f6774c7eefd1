/*
 * Takes relay blobs from three entry points: the personal inbox, a conversation mailbox, and
 * Base64 blobs pushed over the realtime socket. It decrypts each one, parses the JSON envelope,
 * resolves the conversation and contact, and dispatches through handleEnvelope to the content,
 * receipt, control, profile or call-signal handler. The relay blob is deleted only when the
 * resulting RelayDeleteDecision is DeleteAfterConsume. Blobs that fail to decrypt go into a
 * bounded skip set, while malformed or failing ones are left for a later sync. A stored media
 * message starts a download in a supervisor IO scope, and per-message progress and failure
 * StateFlows report its state. All outcomes leave through messageEvents, and the three
 * receipt/profile callbacks do nothing until the owner sets them.
 */
package com.miravo.xentrop.service.messaging

import android.util.Base64
import android.util.Log
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.data.XentropDatabase
import com.miravo.xentrop.data.entity.ContactEntity
import com.miravo.xentrop.data.entity.ConversationEntity
import com.miravo.xentrop.data.entity.MessageEntity
import com.miravo.xentrop.network.RelayClient
import com.miravo.xentrop.service.media.MediaDescriptor
import com.miravo.xentrop.service.media.MediaDownloadStatus
import com.miravo.xentrop.service.media.MediaStoragePolicy
import com.miravo.xentrop.service.media.MediaUrlCodec
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Inbound path: opens relay blobs (sealed inbox blobs and conversation-mailbox blobs),
 * stores the messages they carry, applies receipts and control envelopes, hands call
 * signals to the call manager, posts notifications and runs the media downloads.
 */
class MessageProcessor(
    internal val messageEvents: MutableSharedFlow<MessageEvent>,
    internal val directCrypto: DirectCrypto
) {
    /**
     * Limits and fixed texts shared by the blob, envelope and download paths below.
     */
    companion object {
        private const val TAG = "MessageProcessor"

        /** Leading byte of a sealed inbox blob: the sealed format's version (1). */
        val SEALED_INBOX_MAGIC: ByteArray = byteArrayOf(0x01)

        /**
         * Sets the permit count of downloadSemaphore.
         */
        private const val MAX_PARALLEL_DOWNLOADS = 3
        /**
         * The number of tries an Automatic download gets in downloadWithRetry; a Manual download
         * gets one.
         */
        private const val DOWNLOAD_ATTEMPTS = 3
        /**
         * Base retry delay, multiplied by the attempt number: 2,000 ms after the first failure and
         * 4,000 ms after the second, with no wait after the last.
         */
        private const val DOWNLOAD_RETRY_DELAY_MS = 2_000L
        /**
         * When the skip set reaches this size, markBlobSkipped empties it completely rather than
         * evicting single ids.
         */
        private const val MAX_SKIPPED_BLOBS = 2_000
        /**
         * Failure text stored in the failure flow and returned by errorMessageFor for any status
         * other than LOCAL_READY.
         */
        private const val DOWNLOAD_FAILED_MESSAGE = "Download failed. Tap to retry."
        /**
         * The signal types the mailbox pre-pass accepts. Any other call signal is left for the
         * normal pass.
         */
        private val TERMINAL_CALL_SIGNALS = setOf("call_hangup", "call_reject", "call_busy")
    }

    /**
     * Picks the attempt count in downloadWithRetry: Manual tries once, Automatic tries
     * DOWNLOAD_ATTEMPTS times.
     */
    enum class MediaDownloadMode { Automatic, Manual }

    /**
     * The app instance is fetched once. database and relayClient below are getters, so they read
     * the app's current instance on every access.
     */
    internal val app: XentropApp = XentropApp.getInstance()
    internal val database: XentropDatabase get() = app.database
    internal val relayClient: RelayClient get() = app.relayClient

    /** Set by MessagingService: queue a delivery receipt for a stored incoming message. */
    var sendDeliveryReceipt: (suspend (conversationId: String, messageId: String) -> Result<Unit>)? = null

    /** Set by MessagingService: queue a read receipt. */
    var sendReadReceipt: (suspend (conversationId: String, messageId: String) -> Result<Unit>)? = null

    /** Set by MessagingService: send our profile to the contact with this public key. */
    var sendProfileUpdate: (suspend (contactPublicKey: ByteArray) -> Unit)? = null

    /** Bounds the media downloads running at once. */
    internal val downloadSemaphore = Semaphore(MAX_PARALLEL_DOWNLOADS)
    /**
     * A SupervisorJob keeps one failed download or avatar fetch from cancelling the others in this
     * scope.
     */
    private val downloadScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Message ids with a download in flight. runDownloadIfIdle uses the set's add result as a
     * check-and-claim in a single step.
     */
    private val activeDownloads = ConcurrentHashMap.newKeySet<String>()
    /**
     * Progress flows are created on first request and are never removed here.
     * clearDownloadProgress only resets the value to 0.
     */
    private val downloadProgress = ConcurrentHashMap<String, MutableStateFlow<Float>>()
    /**
     * A null value means no failure to show. A non-null value is the text the UI displays for that
     * message.
     */
    private val downloadFailures = ConcurrentHashMap<String, MutableStateFlow<String?>>()

    /** Blob ids that could not be decrypted; syncs skip them instead of retrying every pass. */
    private val skippedBlobIds = ConcurrentHashMap.newKeySet<String>()

    /**
     * Sync callers check this before fetching or processing a blob again.
     */
    fun isSkippedBlob(blobId: String): Boolean = skippedBlobIds.contains(blobId)

    /**
     * Once MAX_SKIPPED_BLOBS ids are held, the whole set is cleared before the new id is added.
     * Every previously skipped blob then gets one more attempt on later syncs.
     */
    private fun markBlobSkipped(blobId: String) {
        if (skippedBlobIds.size >= MAX_SKIPPED_BLOBS) skippedBlobIds.clear()
        skippedBlobIds.add(blobId)
    }

    // ==================== Inbound blobs ====================

    /**
     * Process a blob from our personal inbox: a sealed inbox blob, or a 32-byte sender public
     * key followed by a direct-encrypted envelope.
     */
    suspend fun processInboxBlob(
        myMailbox: String,
        blobId: String,
        blobData: ByteArray
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // Order of outcomes: an undecryptable blob is marked skipped and not deleted; a decrypted
        // blob that isn't JSON gets the not-parsed decision; a parsed envelope gets a decision
        // based on whether it was consumed.
        try {
            val opened = openInboxBlob(blobData)
            if (opened == null) {
                // The blob stays on the relay; only this processor's skip set records it.
                markBlobSkipped(blobId)
                return@withContext Result.failure(Exception("Undecryptable inbox blob"))
            }
            val json = parseEnvelope(opened.second)
            if (json == null) {
                // Deletion happens only if the decision for a decrypted but unparsed blob is
                // DeleteAfterConsume.
                applyRelayDecision(relayDeleteDecisionAfterProcessing(true, false, false), myMailbox, blobId)
                return@withContext Result.failure(Exception("Malformed inbox envelope"))
            }
            // The contact and conversation are created before the envelope type is known. Any
            // parsed envelope from a new sender therefore creates both, even a receipt or control
            // envelope.
            val (conversation, contact) = getOrCreateContactAndConversation(opened.first, json, blobId, "inbox")
            val consumed = handleEnvelope(conversation, contact, json)
            applyRelayDecision(relayDeleteDecisionAfterProcessing(true, true, consumed), myMailbox, blobId)
            if (consumed) Result.success(Unit) else Result.failure(Exception("Envelope not consumed"))
        } catch (e: Exception) {
            Log.w(TAG, "Inbox blob ${blobId.take(12)} failed: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Process a blob from a conversation mailbox, encrypted directly between the two peers.
     */
    suspend fun processIncomingBlob(
        mailboxAddress: String,
        blobId: String,
        blobData: ByteArray
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // The conversation is resolved by mailbox before decrypting, because the decryption key is
        // per conversation.
        try {
            val conversation = conversationForMailbox(mailboxAddress)
                ?: return@withContext Result.failure(Exception("No conversation for mailbox"))
            val plaintext = directCrypto.decryptFromConversation(conversation.id, blobData)
            if (plaintext == null) {
                markBlobSkipped(blobId)
                return@withContext Result.failure(Exception("Undecryptable blob"))
            }
            val json = parseEnvelope(plaintext)
            if (json == null) {
                applyRelayDecision(relayDeleteDecisionAfterProcessing(true, false, false), mailboxAddress, blobId)
                return@withContext Result.failure(Exception("Malformed envelope"))
            }
            // The contact is null for a conversation without contactId, which handleEnvelope
            // treats as saved messages, or when the contact row is missing.
            val contact = conversation.contactId?.let { database.contactDao().getContact(it) }
            val consumed = handleEnvelope(conversation, contact, json)
            applyRelayDecision(relayDeleteDecisionAfterProcessing(true, true, consumed), mailboxAddress, blobId)
            if (consumed) Result.success(Unit) else Result.failure(Exception("Envelope not consumed"))
        } catch (e: Exception) {
            Log.w(TAG, "Blob ${blobId.take(12)} failed: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Process a blob pushed inline over the realtime socket ([pack] is its Base64 form). The
     * blob is not deleted here: its stored copy, if any, is consumed by the next sync, which
     * recognises the message id.
     */
    suspend fun processInboundEnvelope(pack: String): Result<Unit> = withContext(Dispatchers.IO) {
        // No relay decision is applied anywhere on this path. The blob ids passed below are the
        // literal "inline" and serve only in log lines.
        try {
            val data = Base64.decode(pack, Base64.NO_WRAP)
            // The inbox layouts are tried first (sealed, then 32-byte key plus ciphertext). The
            // conversation search only runs if both fail.
            val opened = openInboxBlob(data)
            if (opened != null) {
                val json = parseEnvelope(opened.second)
                    ?: return@withContext Result.failure(Exception("Malformed inline envelope"))
                val (conversation, contact) = getOrCreateContactAndConversation(opened.first, json, "inline", "inline")
                return@withContext if (handleEnvelope(conversation, contact, json)) {
                    Result.success(Unit)
                } else {
                    Result.failure(Exception("Inline envelope not consumed"))
                }
            }
            // Each non-saved conversation with a contact is tried in turn, and the first one whose
            // key decrypts the data wins. A decrypted but malformed envelope returns failure
            // without trying further conversations. The cost grows with the number of
            // conversations.
            for (conversation in database.conversationDao().getAllConversationsSync()) {
                if (conversation.isSavedMessages || conversation.contactId == null) continue
                val plaintext = directCrypto.decryptFromConversation(conversation.id, data) ?: continue
                val json = parseEnvelope(plaintext)
                    ?: return@withContext Result.failure(Exception("Malformed inline envelope"))
                val contact = database.contactDao().getContact(conversation.contactId)
                return@withContext if (handleEnvelope(conversation, contact, json)) {
                    Result.success(Unit)
                } else {
                    Result.failure(Exception("Inline envelope not consumed"))
                }
            }
            Result.failure(Exception("Inline blob matches no conversation"))
        } catch (e: Exception) {
            Log.w(TAG, "Inline blob failed: ${e.message}")
            Result.failure(e)
        }
    }

    /** Pre-pass over the personal inbox for hangup, reject and busy signals. */
    suspend fun processInboxTerminalCallSignal(
        mailboxAddress: String,
        blobId: String,
        blobData: ByteArray
    ): Result<Boolean> = coroutineScope {
        // Delegates to TerminalCallSignalPrePass, run in the current coroutine scope. Unlike the
        // mailbox variant below, this method does not switch to Dispatchers.IO itself.
        TerminalCallSignalPrePass(blobData, this@MessageProcessor, blobId, mailboxAddress).invoke(this)
    }

    /** Pre-pass over a conversation mailbox for hangup, reject and busy signals. */
    suspend fun processIncomingTerminalCallSignal(
        mailboxAddress: String,
        blobId: String,
        blobData: ByteArray
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        // Any blob that is not a terminal call signal yields success(false), so the caller goes on
        // to the normal pass. Only an exception produces a failure.
        try {
            val conversation = conversationForMailbox(mailboxAddress)
                ?: return@withContext Result.success(false)
            val contactId = conversation.contactId ?: return@withContext Result.success(false)
            val plaintext = directCrypto.decryptFromConversation(conversation.id, blobData)
                ?: return@withContext Result.success(false)
            val json = parseEnvelope(plaintext) ?: return@withContext Result.success(false)
            if (json.optString("type", MSG_TYPE_TEXT) != MSG_TYPE_CALL_SIGNAL) return@withContext Result.success(false)
            val signal = json.optJSONObject("signal") ?: return@withContext Result.success(false)
            if (signal.optString("type") !in TERMINAL_CALL_SIGNALS) return@withContext Result.success(false)
            // When the signal has no timestamp of its own, the envelope's timestamp is copied into
            // it, so the call manager can still date it.
            if (!signal.has("timestamp") && json.has("timestamp")) {
                signal.put("timestamp", json.optLong("timestamp"))
            }
            val contact = database.contactDao().getContact(contactId) ?: return@withContext Result.success(false)
            // A handled signal deletes the blob directly, without a RelayDeleteDecision. A
            // success(true) result tells the caller the blob is already gone.
            if (processCallSignal(contact, json)) {
                app.deleteConsumedRelayBlob(mailboxAddress, blobId)
                Result.success(true)
            } else {
                Result.success(false)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Terminal call pre-pass failed for blob $blobId: ${e.message}")
            Result.failure(e)
        }
    }

    /** Returns the sender public key and the envelope bytes of an inbox blob, or null. */
    private suspend fun openInboxBlob(data: ByteArray): Pair<ByteArray, ByteArray>? {
        // A blob that does not open as sealed falls through to the raw-key layout, as in the
        // terminal call pre-pass.
        if (data.startsWithBytes(SEALED_INBOX_MAGIC)) {
            // A sealed blob that fails to open returns nothing here and falls through to the
            // raw-key attempt below.
            directCrypto.openSealedInboxMessage(data)?.let { return it.senderPublicKey to it.envelope }
        }
        // The raw layout needs a 32-byte sender key plus at least one ciphertext byte. A 32-byte
        // blob is rejected, and a 33-byte blob gives a 1-byte ciphertext.
        if (data.size <= 32) return null
        val senderKey = data.copyOfRange(0, 32)
        val plaintext = directCrypto.decrypt(senderKey, data.copyOfRange(32, data.size)) ?: return null
        return senderKey to plaintext
    }

    /**
     * Any JSON parse error becomes null. Callers treat null as a malformed envelope.
     */
    private fun parseEnvelope(plaintext: ByteArray): JSONObject? =
        runCatching { JSONObject(String(plaintext, Charsets.UTF_8)) }.getOrNull()

    /**
     * Every other decision keeps the blob on the relay.
     */
    private suspend fun applyRelayDecision(decision: RelayDeleteDecision, mailboxAddress: String, blobId: String) {
        if (decision == RelayDeleteDecision.DeleteAfterConsume) {
            app.deleteConsumedRelayBlob(mailboxAddress, blobId)
        }
    }

    /**
     * Finds the conversation whose stored mailbox, or whose current or previous epoch mailbox,
     * is [mailboxAddress].
     */
    private suspend fun conversationForMailbox(mailboxAddress: String): ConversationEntity? {
        // Fast path: the conversation row's stored mailbox. Only when that misses are mailboxes
        // derived again.
        database.conversationDao().getConversationByMailbox(mailboxAddress)?.let { return it }
        // distinct() stops the same mailbox being derived twice when the previous epoch equals the
        // current one.
        val epochs = listOf(DirectCrypto.currentEpoch(), DirectCrypto.previousEpoch()).distinct()
        // Derives up to two mailboxes for each conversation, using a separate derivation for saved
        // messages. The first match is returned.
        for (conversation in database.conversationDao().getAllConversationsSync()) {
            for (epoch in epochs) {
                val mailbox = if (conversation.isSavedMessages) {
                    directCrypto.deriveSavedMessagesMailbox(epoch)
                } else {
                    directCrypto.deriveMailboxForConversation(conversation.id, epoch)
                }
                if (mailbox == mailboxAddress) return conversation
            }
        }
        return null
    }

    /**
     * The sender's contact and 1:1 conversation, created on first contact. Profile fields the
     * envelope carries (sender_name, sender_phone, sender_relay_id, sender_avatar_*) fill or
     * update the contact.
     */
    internal suspend fun getOrCreateContactAndConversation(
        senderPublicKey: ByteArray,
        json: JSONObject,
        blobId: String,
        reason: String
    ): Pair<ConversationEntity, ContactEntity> {
        // Reads the existing contact before addContact, so the new-conversation and avatar-change
        // checks below compare against the state before the update.
        val contactDao = database.contactDao()
        val previous = contactDao.getContactByPublicKey(senderPublicKey)
        val hadConversation = previous?.let { database.conversationDao().getConversationByContact(it.id) } != null
        val phone = json.optString("sender_phone").ifEmpty { null }
        // Display name fallback: sender_name, then sender_phone, then the literal "Contact".
        val name = json.optString("sender_name").ifEmpty { null } ?: phone ?: "Contact"
        val avatarBlobId = json.optString("sender_avatar_blob_id").ifEmpty { null }
        val avatarToken = json.optString("sender_avatar_download_token").ifEmpty { null }
        // addContact returns the conversation id. getOrThrow rethrows its failure into the
        // caller's try/catch.
        val conversationId = directCrypto.addContact(
            name,
            senderPublicKey,
            phone,
            json.optString("sender_relay_id").ifEmpty { null },
            avatarBlobId,
            avatarToken
        ).getOrThrow()
        // The conversation and contact are read back after the add. A missing row is raised as
        // IllegalStateException.
        val conversation = database.conversationDao().getConversation(conversationId)
            ?: throw IllegalStateException("Conversation $conversationId missing after add")
        val contact = contactDao.getContactByPublicKey(senderPublicKey)
            ?: throw IllegalStateException("Contact missing after add")
        // NewConversation is emitted only when the contact had no conversation before this
        // envelope.
        if (!hadConversation) {
            Log.i(TAG, "New conversation ${conversationId.take(8)} from $reason blob ${blobId.take(12)}")
            messageEvents.emit(MessageEvent.NewConversation(conversationId))
        }
        // An avatar fetch starts only when both the id and the token are present and the id
        // differs from the stored one. For a brand-new contact, previous is null, so any carried
        // avatar is fetched.
        if (avatarBlobId != null && avatarToken != null && avatarBlobId != previous?.avatarBlobId) {
            refreshContactAvatar(contact.id, avatarBlobId, avatarToken)
        }
        return conversation to contact
    }

    /**
     * Fire-and-forget in downloadScope, so envelope handling does not wait for the avatar.
     * ContactProfileUpdated is emitted only on success.
     */
    private fun refreshContactAvatar(contactId: String, blobId: String, downloadToken: String) {
        downloadScope.launch {
            app.contactAvatarService.updateContactAvatar(contactId, blobId, downloadToken)
                .onSuccess { messageEvents.emit(MessageEvent.ContactProfileUpdated(contactId)) }
                .onFailure { Log.w(TAG, "Avatar fetch failed for ${contactId.take(8)}: ${it.message}") }
        }
    }

    /** Hands a call signal from [contact] to the call manager. */
    internal suspend fun processCallSignal(contact: ContactEntity, json: JSONObject): Boolean {
        // Returns false when the envelope has no signal object or the contact has no conversation.
        // Otherwise the signal is handed on and true is returned whatever the call manager does
        // with it.
        val signal = json.optJSONObject("signal") ?: return false
        val conversation = database.conversationDao().getConversationByContact(contact.id) ?: return false
        app.callManager.processSignal(conversation.id, signal)
        return true
    }

    // ==================== Envelopes ====================

    /**
     * Applies one decrypted envelope. Returns true when it was consumed, so its relay blob can
     * go; [contact] is null only for saved messages.
     */
    private suspend fun handleEnvelope(
        conversation: ConversationEntity,
        contact: ContactEntity?,
        json: JSONObject
    ): Boolean {
        // An envelope from a blocked contact counts as consumed, so its blob can be removed, but
        // nothing is stored or emitted.
        if (contact?.isBlocked == true) {
            Log.d(TAG, "Dropped envelope from blocked contact ${contact.id.take(8)}")
            return true
        }
        // A missing "type" is read as text.
        return when (val type = json.optString("type", MSG_TYPE_TEXT)) {
            MSG_TYPE_TEXT, MSG_TYPE_IMAGE, MSG_TYPE_VIDEO, MSG_TYPE_FILE, MSG_TYPE_MEDIA, MSG_TYPE_VOICE ->
                handleContentMessage(conversation, contact, json, type)
            MSG_TYPE_RECEIPT -> handleReceipt(conversation, contact, json)
            MSG_TYPE_CONTROL -> handleControl(conversation, contact, json)
            MSG_TYPE_PROFILE -> handleProfile(contact, json)
            // Saved messages (null contact) cannot carry call signals, so such an envelope is
            // reported not consumed.
            MSG_TYPE_CALL_SIGNAL -> contact != null && processCallSignal(contact, json)
            else -> {
                // Unknown types are consumed, so a blob this build cannot read does not come back
                // on every sync.
                Log.w(TAG, "Unknown envelope type '$type' dropped")
                true
            }
        }
    }

    private suspend fun handleContentMessage(
        conversation: ConversationEntity,
        contact: ContactEntity?,
        json: JSONObject,
        type: String
    ): Boolean {
        // The id comes from "id", else "message_id". An envelope with neither is consumed and
        // dropped.
        val messageId = json.optString("id").ifEmpty { json.optString("message_id") }
        if (messageId.isEmpty()) return true
        val messageDao = database.messageDao()
        // A message id that is already stored counts as consumed, so redelivery from sync and from
        // inline push stores it only once.
        if (messageDao.getMessage(messageId) != null) return true

        val now = System.currentTimeMillis()
        // A missing, zero or negative timestamp becomes the local receive time.
        val timestamp = json.optLong("timestamp", now).takeIf { it > 0 } ?: now
        val kind = MessageContentType.fromEnvelopeType(type)
        val mediaKey = json.optString("mediaKey")
        val fileName = json.optString("fileName").ifEmpty { null }
        val caption = json.optString("content")
        var remoteDescriptor: String? = null
        // Each branch sets remoteDescriptor when there is media to fetch. A non-null value later
        // starts the automatic download.
        val message = when (kind) {
            // A voice message always gets a relay descriptor "relay:<mailbox>:<key>". Its content
            // is the formatted duration, e.g. 65,000 ms gives "1:05".
            MessageContentType.Audio -> {
                val voiceKey = json.optString("voice_key")
                val voiceMailbox = json.optString("voice_mailbox")
                remoteDescriptor = "relay:$voiceMailbox:$voiceKey"
                val durationMs = json.optLong("duration_ms", 0L)
                baseIncoming(messageId, conversation, contact, formatDuration(durationMs), kind, timestamp, json).copy(
                    mediaRemoteUrl = remoteDescriptor,
                    mediaDownloadStatus = MessageEntity.MEDIA_DOWNLOAD_REMOTE_PENDING,
                    mediaMimeType = json.optString("mime_type").ifEmpty { null },
                    mediaSize = json.optLong("voice_size", 0L).takeIf { it > 0 },
                    mediaDuration = durationMs
                )
            }
            MessageContentType.Text -> baseIncoming(messageId, conversation, contact, caption, kind, timestamp, json)
            else -> {
                // S3 fields take precedence over a relay mailbox. The S3 form is
                // "s3:<blobId>:<key>:<token>:<cdnUrl>".
                remoteDescriptor = when {
                    json.has("s3BlobId") ->
                        "s3:${json.optString("s3BlobId")}:$mediaKey:${json.optString("s3DownloadToken")}:${json.optString("s3CdnUrl")}"
                    json.has("mediaMailbox") -> "relay:${json.optString("mediaMailbox")}:$mediaKey"
                    else -> null
                }
                // A file shows its file name when one is given, otherwise the caption.
                val content = if (kind == MessageContentType.File) fileName ?: caption else caption
                baseIncoming(messageId, conversation, contact, content, kind, timestamp, json).copy(
                    mediaRemoteUrl = remoteDescriptor,
                    mediaDownloadStatus = if (remoteDescriptor != null) {
                        MessageEntity.MEDIA_DOWNLOAD_REMOTE_PENDING
                    } else {
                        // Media with no source is stored as unrecoverable and no download starts
                        // for it.
                        MessageEntity.MEDIA_DOWNLOAD_UNRECOVERABLE
                    },
                    mediaMimeType = json.optString("mimeType").ifEmpty { null },
                    mediaSize = json.optLong("fileSize", 0L).takeIf { it > 0 },
                    mediaWidth = if (json.has("width")) json.optInt("width") else null,
                    mediaHeight = if (json.has("height")) json.optInt("height") else null,
                    mediaDuration = if (json.has("durationMs")) json.optLong("durationMs") else null,
                    mediaBatchId = json.optString("mediaBatchId").ifEmpty { null }
                )
            }
        }
        // An insert result of -1 is taken as a row that already exists. Nothing after this runs,
        // so preview, unread count, receipt and notification are applied once per message.
        if (messageDao.insertIfAbsent(message) == -1L) return true

        val preview = previewText(kind, message.content, fileName)
        database.conversationDao().updateLastMessage(conversation.id, messageId, preview, timestamp)
        // The seq is tracked only after a successful insert, so duplicates cannot raise gap
        // events.
        trackRemoteSequence(conversation.id, json.optLong("seq", 0L))
        messageEvents.emit(MessageEvent.MessageReceived(conversation.id, messageId))

        // A null contact means saved messages: no unread count, delivery receipt or notification.
        if (contact != null) {
            database.conversationDao().incrementUnread(conversation.id)
            // When the callback is unset, no delivery receipt is queued.
            sendDeliveryReceipt?.invoke(conversation.id, messageId)
            app.messageNotificationRenderer.showIncomingMessage(
                conversationId = conversation.id,
                senderName = contact.displayName ?: "Contact",
                body = preview,
                contentType = kind.value,
                timestamp = timestamp
            )
        }
        // The download starts after the row exists, because download progress and failures are
        // written against this message id.
        if (remoteDescriptor != null) startAutomaticDownload(message, remoteDescriptor, conversation, json)
        return true
    }

    /**
     * Every incoming row starts as delivered. serverTimestamp is the local time of storing, not a
     * value from the envelope.
     */
    private fun baseIncoming(
        messageId: String,
        conversation: ConversationEntity,
        contact: ContactEntity?,
        content: String,
        kind: MessageContentType,
        timestamp: Long,
        json: JSONObject
    ): MessageEntity = MessageEntity(
        id = messageId,
        conversationId = conversation.id,
        senderId = contact?.id,
        content = content,
        contentType = kind.value,
        status = MessageEntity.STATUS_DELIVERED,
        timestamp = timestamp,
        serverTimestamp = System.currentTimeMillis(),
        seqNum = json.optLong("seq", 0L),
        replyToId = json.optString("reply_to").ifEmpty { null },
        replyToContent = json.optString("reply_preview").ifEmpty { null }
    )

    /**
     * For files, a file name takes precedence over a caption. Voice always shows a fixed label,
     * and text shows its content.
     */
    private fun previewText(kind: MessageContentType, content: String, fileName: String?): String = when (kind) {
        MessageContentType.Image -> content.ifEmpty { "Photo" }
        MessageContentType.Video -> content.ifEmpty { "Video" }
        MessageContentType.File -> fileName ?: content.ifEmpty { "File" }
        MessageContentType.Audio -> "Voice message"
        else -> content
    }

    /**
     * Minutes are unpadded and seconds two digits: 125,000 ms gives 125 s, which is "2:05".
     * String.format uses the default locale.
     */
    private fun formatDuration(ms: Long): String {
        val totalSecs = ms / 1000
        return String.format("%d:%02d", totalSecs / 60, totalSecs % 60)
    }

    /**
     * The stored remote seq only moves forward. Zero, negative or already-seen values change
     * nothing.
     */
    private suspend fun trackRemoteSequence(conversationId: String, seq: Long) {
        if (seq <= 0L) return
        val conversationDao = database.conversationDao()
        val last = conversationDao.getRemoteSeqNum(conversationId) ?: 0L
        if (seq <= last) return
        // A jump reports the missing run: with last = 5 and seq = 9, the event gets 6, 9 and a
        // count of 3 (messages 6, 7 and 8). No gap is reported while last is still 0.
        if (last > 0L && seq > last + 1) {
            messageEvents.emit(MessageEvent.SequenceGap(conversationId, last + 1, seq, seq - last - 1))
        }
        conversationDao.updateRemoteSeqNum(conversationId, seq)
    }

    /** A delivered or read receipt for one of our own messages in [conversation]. */
    private suspend fun handleReceipt(
        conversation: ConversationEntity,
        contact: ContactEntity?,
        json: JSONObject
    ): Boolean {
        // A status other than "delivered" or "read" is consumed without effect.
        val messageId = json.optString("message_id")
        val newStatus = when (json.optString("status")) {
            "delivered" -> MessageEntity.STATUS_DELIVERED
            "read" -> MessageEntity.STATUS_READ
            else -> return true
        }
        val message = database.messageDao().getMessage(messageId) ?: return true
        // Receipts apply only to our own outgoing messages (senderId null) in the same
        // conversation. Anything else is dropped but consumed.
        if (message.conversationId != conversation.id || message.senderId != null) return true
        // Per-contact receipt rows are written whenever a contact is known, even when the message
        // status below does not change.
        if (contact != null) {
            if (newStatus == MessageEntity.STATUS_READ) {
                database.deliveryReceiptDao().markRead(messageId, contact.id)
            } else {
                database.deliveryReceiptDao().markDelivered(messageId, contact.id)
            }
        }
        // The message status changes, and an event is emitted, only when
        // receiptStatusTransitionAllowed accepts the move from the stored status.
        if (receiptStatusTransitionAllowed(message.status, newStatus)) {
            database.messageDao().applyReceiptStatusToOutgoing(messageId, newStatus)
            messageEvents.emit(MessageEvent.MessageStatusUpdated(messageId, newStatus))
        }
        return true
    }

    private suspend fun handleControl(
        conversation: ConversationEntity,
        contact: ContactEntity?,
        json: JSONObject
    ): Boolean {
        // Typing actions need no target message and emit a single event.
        val action = json.optString("action")
        if (action == CTRL_TYPING || action == CTRL_STOP_TYPING) {
            messageEvents.emit(MessageEvent.TypingIndicator(conversation.id, action == CTRL_TYPING))
            return true
        }
        val messageId = json.optString("message_id")
        val messageDao = database.messageDao()
        val target = messageDao.getMessage(messageId)
        // Controls may only touch messages of this conversation.
        if (target == null || target.conversationId != conversation.id) return true
        // Actions other than those listed are consumed without effect.
        when (action) {
            // Reactions may target any message in the conversation, ours or the peer's. An empty
            // emoji removes the peer's reaction.
            CTRL_REACTION -> {
                val emoji = json.optString("emoji")
                if (emoji.isEmpty()) messageDao.removePeerReaction(messageId) else messageDao.setPeerReaction(messageId, emoji)
                messageEvents.emit(MessageEvent.MessageEdited(messageId))
            }
            CTRL_EDIT_MESSAGE -> {
                // Only the peer's own messages can be edited or deleted by the peer.
                if (target.senderId == null || target.senderId != contact?.id) return true
                messageDao.editMessage(messageId, json.optString("new_content"))
                messageEvents.emit(MessageEvent.MessageEdited(messageId))
            }
            CTRL_DELETE_FOR_EVERYONE, CTRL_DELETE_MESSAGE -> {
                if (target.senderId == null || target.senderId != contact?.id) return true
                messageDao.softDeleteMessage(messageId)
                messageEvents.emit(MessageEvent.MessageDeleted(messageId, action == CTRL_DELETE_FOR_EVERYONE))
            }
            // Marking a view-once message as viewed has no sender check beyond the conversation
            // match above.
            CTRL_VIEWED -> {
                messageDao.markViewOnceViewed(messageId)
                messageEvents.emit(MessageEvent.ViewOnceViewed(messageId))
            }
        }
        return true
    }

    /** A profile envelope: the peer's current name, phone, relay id and avatar. */
    private suspend fun handleProfile(contact: ContactEntity?, json: JSONObject): Boolean {
        // Profile envelopes in saved messages are consumed with no effect.
        if (contact == null) return true
        val name = json.optString("sender_name").ifEmpty { null }
        val phone = json.optString("sender_phone").ifEmpty { null }
        val relayId = json.optString("sender_relay_id").ifEmpty { null }
        val avatarBlobId = json.optString("sender_avatar_blob_id").ifEmpty { null }
        val avatarToken = json.optString("sender_avatar_download_token").ifEmpty { null }
        // Only non-empty fields overwrite the stored ones. Avatar fields are not written here;
        // refreshContactAvatar handles them.
        val updated = contact.copy(
            displayName = name ?: contact.displayName,
            phoneNumber = phone ?: contact.phoneNumber,
            relayId = relayId ?: contact.relayId,
            updatedAt = System.currentTimeMillis()
        )
        database.contactDao().update(updated)
        if (avatarBlobId != null && avatarToken != null && avatarBlobId != contact.avatarBlobId) {
            refreshContactAvatar(contact.id, avatarBlobId, avatarToken)
        }
        // Emitted even when no field changed.
        messageEvents.emit(MessageEvent.ContactProfileUpdated(contact.id))
        return true
    }

    // ==================== Notifications ====================

    /** Drops the notification and its history for a conversation that was read. */
    fun clearNotificationHistory(conversationId: String) {
        // Delegates to the notification renderer, keyed by conversation id.
        app.messageNotificationRenderer.clearNotificationHistory(conversationId)
    }

    // ==================== Media downloads ====================

    fun downloadProgressFor(messageId: String): MutableStateFlow<Float> =
        downloadProgress.getOrPut(messageId) { MutableStateFlow(0f) }

    /**
     * Created with a null value on first request, so the UI can observe a message before any
     * download has run.
     */
    fun downloadFailureFor(messageId: String): MutableStateFlow<String?> =
        downloadFailures.getOrPut(messageId) { MutableStateFlow(null) }

    /**
     * Clears any earlier failure. Progress moves to 0.01 only when it is at 0 or below, so the UI
     * sees a started state without losing real progress.
     */
    internal fun markDownloadQueued(messageId: String) {
        downloadFailureFor(messageId).value = null
        val progress = downloadProgressFor(messageId)
        if (progress.value <= 0f) progress.value = 0.01f
    }

    /**
     * Progress is reset before the reason is set, so the UI does not show a bar and an error at
     * once.
     */
    internal fun markDownloadFailed(messageId: String, reason: String) {
        clearDownloadProgress(messageId)
        downloadFailureFor(messageId).value = reason
    }

    /**
     * Only resets an existing flow and never creates one.
     */
    internal fun clearDownloadProgress(messageId: String) {
        downloadProgress[messageId]?.value = 0f
    }

    /**
     * Derives the MIME type from the content type and the stored MIME type.
     */
    internal fun resolvedMediaMimeType(msg: MessageEntity): String =
        resolvedMediaMimeTypeForDownload(msg.contentType, msg.mediaMimeType)

    /**
     * Every status other than LOCAL_READY maps to the same retry text.
     */
    internal fun errorMessageFor(status: MediaDownloadStatus): String? =
        if (status == MediaDownloadStatus.LOCAL_READY) null else DOWNLOAD_FAILED_MESSAGE

    /** Runs [download] unless a download for [messageId] is already running. */
    internal suspend fun runDownloadIfIdle(messageId: String, download: suspend () -> Any?) {
        // add returns false when the id is already claimed, so a second caller returns at once
        // instead of waiting.
        if (!activeDownloads.add(messageId)) {
            Log.d(TAG, "Download already running for ${messageId.take(8)}")
            return
        }
        // The finally block frees the id even when the download throws or is cancelled, so a later
        // retry is not blocked.
        try {
            download()
        } finally {
            activeDownloads.remove(messageId)
        }
    }

    private fun startAutomaticDownload(
        message: MessageEntity,
        descriptor: String,
        conversation: ConversationEntity,
        json: JSONObject
    ) {
        // Low storage takes precedence over the policy's own block reason.
        val blockReason = if (MediaStoragePolicy.shouldPauseDownloads(app)) {
            "Low storage"
        } else {
            MediaStoragePolicy.automaticDownloadBlockReason(app)
        }
        // Voice messages download even when storage policy blocks others. Other kinds only get the
        // block reason as their failure text.
        if (blockReason != null && message.contentType != MessageEntity.TYPE_VOICE) {
            downloadFailureFor(message.id).value = blockReason
            return
        }
        // The MIME type is resolved before launching, from the row as it was inserted.
        val mimeType = resolvedMediaMimeType(message)
        downloadScope.launch {
            // Voice messages download from the raw envelope fields, files through
            // FileMessageDownload, and every other kind through processMediaMessageDownload.
            when (message.contentType) {
                MessageEntity.TYPE_VOICE -> voiceMessageDownload(
                    message.id, json.optString("voice_key"), json.optString("voice_mailbox"), conversation
                )
                MessageEntity.TYPE_FILE -> FileMessageDownload(this@MessageProcessor, message.id, descriptor, mimeType, conversation).invoke(this)
                else -> processMediaMessageDownload(message.id, descriptor, mimeType, conversation)
            }
        }
    }

    /**
     * Runs a MediaMessageDownload for the given URL, message, MIME type and conversation.
     */
    internal suspend fun processMediaMessageBlock(
        messageId: String,
        mediaUrl: String,
        mimeType: String,
        conversation: ConversationEntity
    ) {
        MediaMessageDownload(this, mediaUrl, messageId, mimeType, conversation).invoke()
    }

    internal suspend fun voiceMessageDownloadAction(
        messageId: String,
        voiceKeyB64: String,
        voiceMailbox: String,
        conversation: ConversationEntity?
    ) {
        // Without a conversation, it is looked up through the message row. If either row is
        // missing, the method returns without recording a failure.
        val target = conversation
            ?: database.messageDao().getMessage(messageId)?.let { database.conversationDao().getConversation(it.conversationId) }
            ?: return
        runVoiceDownload(messageId, voiceKeyB64, voiceMailbox, target)
    }

    /**
     * Fetches the encrypted media named by [url] ("s3:…" or "relay:…"), decrypts it into local
     * storage and records the local path. The remote copy stays, so evicted media can be fetched
     * again. Failed attempts are retried; the final failure is stored as recoverable so a later
     * retry can rebuild the download.
     */
    internal suspend fun downloadWithRetry(
        url: String,
        messageId: String,
        mimeType: String,
        conversationId: String,
        mode: MediaDownloadMode
    ): MediaDownloadStatus {
        // Only S3 and relay descriptors can be fetched. Anything else is final: failure text
        // "Media unavailable" and UNRECOVERABLE.
        val descriptor = MediaUrlCodec.parse(url)
        if (descriptor !is MediaDescriptor.S3 && descriptor !is MediaDescriptor.Relay) {
            markDownloadFailed(messageId, "Media unavailable")
            return MediaDownloadStatus.UNRECOVERABLE
        }
        // Clears any earlier failure and sets progress to 0 before the first attempt.
        val progress = ProgressFlowUpdater(downloadProgressFor(messageId))
        downloadFailureFor(messageId).value = null
        progress(0f)
        val attempts = if (mode == MediaDownloadMode.Manual) 1 else DOWNLOAD_ATTEMPTS
        for (attempt in 1..attempts) {
            try {
                // Every attempt records its start time on the row, whether or not it succeeds.
                database.messageDao().markMediaDownloadAttempt(messageId, System.currentTimeMillis())
                // The relay branch takes the first blob in the media mailbox and ignores any
                // others.
                val (encrypted, keyB64) = when (descriptor) {
                    is MediaDescriptor.S3 -> fetchS3Media(descriptor, progress) to descriptor.encryptionKey
                    is MediaDescriptor.Relay -> relayClient.fetchBlobs(descriptor.mailbox).getOrNull()
                        ?.firstOrNull()?.data to descriptor.encryptionKey
                    else -> null to ""
                }
                if (encrypted != null) {
                    // After fetching, progress jumps to 0.9 before decryption.
                    progress(0.9f)
                    val key = Base64.decode(keyB64, Base64.NO_WRAP)
                    // MIME types starting with "audio/" go through the voice decryptor, and all
                    // others through the media decryptor.
                    val localPath = if (mimeType.startsWith("audio/")) {
                        app.mediaService.decryptVoice(messageId, encrypted, key)
                    } else {
                        app.mediaService.decryptMedia(messageId, encrypted, key, mimeType)
                    }
                    // A null path counts as a failed attempt, just like missing data or an
                    // exception.
                    if (localPath != null) {
                        database.messageDao().updateMediaLocalPath(messageId, localPath)
                        clearDownloadProgress(messageId)
                        messageEvents.emit(MessageEvent.MessageReceived(conversationId, messageId))
                        return MediaDownloadStatus.LOCAL_READY
                    }
                }
                Log.w(TAG, "Media download attempt $attempt for ${messageId.take(8)} got no data")
            } catch (e: Exception) {
                Log.w(TAG, "Media download attempt $attempt for ${messageId.take(8)} failed: ${e.message}")
            }
            // Linear backoff: waits 2,000 ms after attempt 1 and 4,000 ms after attempt 2, with no
            // wait after the final attempt.
            if (attempt < attempts) delay(DOWNLOAD_RETRY_DELAY_MS * attempt)
        }
        // Stores the failed descriptor together with the original URL, the attempt count and the
        // time, so a later retry can rebuild the download.
        database.messageDao().markMediaDownloadFailedRecoverable(
            messageId,
            MediaUrlCodec.failed(url),
            url,
            attempts,
            System.currentTimeMillis()
        )
        markDownloadFailed(messageId, DOWNLOAD_FAILED_MESSAGE)
        // Emitted so the UI redraws the bubble in its failed state.
        messageEvents.emit(MessageEvent.MessageReceived(conversationId, messageId))
        return MediaDownloadStatus.FAILED_RECOVERABLE
    }

    /**
     * Source order: a signed URL from the token when the token is non-empty and the request
     * succeeds, otherwise a non-blank CDN URL, otherwise null.
     */
    private suspend fun fetchS3Media(descriptor: MediaDescriptor.S3, progress: (Float) -> Unit): ByteArray? {
        val downloadUrl = if (descriptor.downloadToken.isNotEmpty()) {
            relayClient.getS3DownloadUrl(descriptor.blobId, descriptor.downloadToken).getOrNull()
        } else {
            null
        } ?: descriptor.cdnUrl.takeIf { it.isNotBlank() } ?: return null
        // Maps transfer progress p from 0..1 onto 0.05..0.85. For example, p = 0.5 shows 0.45.
        return relayClient.downloadFromS3(downloadUrl) { p -> progress(0.05f + p * 0.8f) }.getOrNull()
    }

    /** Retries every pending media download (app start, network back). */
    suspend fun retryAllPendingMedia() {
        // Both storage checks must pass here. The per-conversation and single-message retries
        // below skip them.
        if (MediaStoragePolicy.automaticDownloadBlockReason(app) != null || MediaStoragePolicy.shouldPauseDownloads(app)) {
            Log.d(TAG, "Automatic media retry blocked by storage policy")
            return
        }
        val unresolved = database.messageDao().getAllUnresolvedMedia()
        if (unresolved.isEmpty()) return
        // Passes the current time along with the unresolved rows to the overload.
        retryAllPendingMedia(System.currentTimeMillis(), unresolved)
    }

    /** Retries the pending media downloads of one conversation (user request). */
    suspend fun retryPendingMediaDownloads(conversationId: String) {
        // Requested by the user, so it runs without the storage-policy gate.
        val unresolved = database.messageDao().getUnresolvedMedia(conversationId)
        if (unresolved.isEmpty()) return
        coroutineScope { retryPendingDownloads(this, unresolved, conversationId) }
    }

    /** Retries the download of one message (tap on a failed or pending media bubble). */
    suspend fun retryMediaDownload(messageId: String) {
        // Returns quietly when the row is gone or MediaUrlCodec gives no remote descriptor for it.
        val msg = database.messageDao().getMessage(messageId) ?: return
        val descriptor = MediaUrlCodec.remoteDescriptorFor(msg) ?: return
        // Marked as queued before the idle check. A tap during a running download still clears the
        // failure text and shows progress.
        markDownloadQueued(messageId)
        runDownloadIfIdle(messageId) { retrySingleMediaDownloadLocked(descriptor, msg) }
    }
}
