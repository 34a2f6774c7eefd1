/*
 * Turns outgoing chat actions into encrypted JSON envelopes and hands them to the relay, either by
 * queuing them durably or by storing them directly. Media, voice messages and receipts are written
 * to the database with an outbox row, then the outbox manager is woken to deliver them. Reactions,
 * edits, deletes, typing and profile updates are stored straight to relay mailboxes, with a short
 * retry loop. In each path the envelope is encrypted with the contact's public key for a shared
 * mailbox, and may also be sealed for an inbox mailbox. Media ciphertext is moved into
 * outbox_media under the message id, and the envelope carries the media key plus either S3 blob
 * details or a per-message relay mailbox. Edits, deletes and retryable media failures are
 * announced on the shared event flow.
 */
package com.miravo.xentrop.service.messaging

import android.util.Base64
import android.util.Log
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.data.XentropDatabase
import com.miravo.xentrop.data.entity.MessageEntity
import com.miravo.xentrop.data.entity.OutboxEntity
import com.miravo.xentrop.network.RelayClient
import com.miravo.xentrop.network.S3UploadInfo
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Keeps no mutable state of its own. Key lookup, encryption, sealing and mailbox derivation all go
 * through directCrypto, and messageEvents is the flow that observers collect for edits, deletes
 * and upload failures.
 */
class MessageSender(
    private val directCrypto: DirectCrypto,
    private val messageEvents: MutableSharedFlow<MessageEvent>,
) {
    companion object {
        private const val TAG = "MessageSender"
        private const val MAX_INLINE_VIDEO_POSTER_BYTES = 32 * 1024
        /**
         * This limit is compared with the Base64-encoded size, not the raw size. With 4 output
         * bytes per 3 input bytes, an encrypted file of up to 33,750,000 bytes still fits the
         * relay fallback.
         */
        private const val RELAY_BLOB_BASE64_LIMIT_BYTES = 45_000_000L
    }

    /**
     * The app instance is captured once, at construction. The database and relayClient getters
     * read through it again on every access.
     */
    internal val app: XentropApp = XentropApp.instance
    internal val database: XentropDatabase get() = app.database
    private val relayClient: RelayClient get() = app.relayClient
    /**
     * Same value as the database property; several methods use this form and others use the
     * property directly.
     */
    private fun getDatabase(): XentropDatabase = database

    /**
     * Encrypts [envelope] for the conversation's contact and stores the message together
     * with its outbox row in one transaction, so delivery can proceed from the outbox.
     *
     * Saved-messages conversations only store the message (status 2), without an outbox row.
     * Fails when the conversation is missing, the contact is blocked, no public key is
     * known or encryption fails.
     */
    internal suspend fun persistForDelivery(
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

        // Saved messages are stored as already delivered and never encrypted or queued. This
        // branch returns before the blocked-contact check and the public-key lookup, so neither is
        // needed for them.
        if (conversation.isSavedMessages) {
            val saved = message.copy(status = MessageEntity.STATUS_DELIVERED)
            // All three last-message values must be present for the combined DAO call. If any of
            // them is null, only the message row is inserted and the values are dropped.
            if (lastMessageText != null && lastMessageTime != null && localSeqNum != null) {
                database.sendTransactionDao().persistSavedTextSend(
                    saved, lastMessageText, lastMessageTime, localSeqNum,
                )
            } else {
                database.messageDao().insert(saved)
            }
            return@withContext Result.success(Unit)
        }
        // When the conversation has no contactId, or the contact row is missing, contact is null
        // and the send goes ahead, because only an explicit isBlocked blocks it.
        val contact = conversation.contactId?.let { cid ->
            database.contactDao().getContact(cid)
        }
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

        // The same plaintext bytes feed both the shared-mailbox encryption and the sealed inbox
        // copy, so the two blobs carry the same envelope.
        val plaintextForFallbackEncrypt = envelope.toString().toByteArray(Charsets.UTF_8)
        val encrypted = directCrypto.encrypt(recipientPublicKey, plaintextForFallbackEncrypt)
        if (encrypted == null) {
            Log.e(TAG, "BUG: encryption failed for conversation $conversationId")
            return@withContext Result.failure(Exception("Encryption failed"))
        }

        // Get recipient's relay ID for routing
        val recipientRelayId = getRecipientRelayId(conversationId)

        // Inbox sealing is attempted only when an inbox mailbox can be derived from the key. The
        // seal is keyed to message.id. Without an inbox mailbox, both inbox fields of the outbox
        // row stay null.
        val inboxMailbox = directCrypto.deriveInboxMailbox(recipientPublicKey)
        val sealedInbox = if (inboxMailbox != null) {
            directCrypto.sealInboxMessage(recipientPublicKey, message.id, plaintextForFallbackEncrypt)
        } else {
            null
        }

        val mailboxAddress = directCrypto.deriveMailbox(recipientPublicKey)
            ?: directCrypto.deriveMailboxForConversation(conversationId)

        // The outbox row reuses the message id, which links it to its message row. The media
        // fields stay null for plain text sends.
        val outbox = OutboxEntity(
            id = message.id,
            conversationId = conversationId,
            inboxBlob = sealedInbox,
            inboxMailbox = inboxMailbox,
            sharedBlob = encrypted,
            sharedMailbox = mailboxAddress,
            relayId = recipientRelayId,
            mediaFilePath = mediaFilePath,
            mediaMailbox = mediaMailboxAddress,
            mediaUploadKind = mediaUploadKind,
            mediaUploadUrl = mediaUploadUrl,
        )

        // Same all-or-nothing rule as the saved-messages branch: the text variant is used only
        // when the last-message text, time and sequence number are all supplied.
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

    /**
     * Queued counterpart of sendControl, used for receipts. Saved-messages conversations and
     * blocked contacts return success with nothing queued, so callers treat them as done. It fails
     * when the conversation or the key is missing, when encryption fails, or when no delivery
     * target can be derived.
     */
    private suspend fun persistControlForDelivery(
        conversationId: String,
        controlId: String,
        envelope: JSONObject
    ): Result<Unit> = withContext(Dispatchers.IO) {
        val conversation = getDatabase().conversationDao().getConversation(conversationId)
            ?: return@withContext Result.failure(Exception("Conversation not found"))
        // Nothing is queued for saved messages or blocked contacts
        if (conversation.isSavedMessages) return@withContext Result.success(Unit)
        val contact = conversation.contactId?.let { getDatabase().contactDao().getContact(it) }
        if (contact?.isBlocked == true) return@withContext Result.success(Unit)

        val recipientPubKey = directCrypto.getContactPublicKey(conversationId)
            ?: return@withContext Result.failure(Exception("No contact public key"))

        val innerBytes = envelope.toString().toByteArray(Charsets.UTF_8)
        val encryptedPayloadBytes = directCrypto.encrypt(recipientPubKey, innerBytes)
            ?: return@withContext Result.failure(Exception("Encryption failed"))

        val relayRecipientId = getRecipientRelayId(conversationId)
        val inboxMailboxHex = directCrypto.deriveInboxMailbox(recipientPubKey)
        val sealedEnvelopeBytes = inboxMailboxHex?.let {
            directCrypto.sealInboxMessage(recipientPubKey, controlId, innerBytes)
        }
        // Falls back to the conversation-derived mailbox when the key-derived one is unavailable
        val mailboxIdHex = (directCrypto.deriveMailbox(recipientPubKey)
            ?: directCrypto.deriveMailboxForConversation(conversationId))
        // It needs at least one target: a sealed inbox envelope or a shared mailbox. Either one
        // alone is enough to queue the row.
        if (sealedEnvelopeBytes == null && mailboxIdHex == null) {
            return@withContext Result.failure(Exception("No control mailbox"))
        }

        // Receipt control ids are deterministic, so queuing the same receipt twice collides on the
        // id. The code treats -1 as "a row with this id already exists".
        val inserted = getDatabase().outboxDao().insertIfAbsent(
            OutboxEntity(
                id = controlId,
                inboxBlob = sealedEnvelopeBytes,
                inboxMailbox = inboxMailboxHex,
                sharedBlob = encryptedPayloadBytes,
                sharedMailbox = mailboxIdHex,
                relayId = relayRecipientId
            )
        )
        if (inserted == -1L) {
            // Instead of adding a duplicate, the existing row is nudged to retry now, unless it is
            // already being sent.
            getDatabase().outboxDao().wakeForImmediateRetryIfNotSending(controlId)
            Log.d(TAG, "Durable control envelope already queued ${controlId.take(18)}...")
        } else {
            Log.d(TAG, "Queued durable control envelope ${controlId.take(18)}...")
        }
        Result.success(Unit)
    }

    /**
     * Fills in the sender fields on the given envelope in place, using the current first value of
     * each profile preference flow. Null or empty values are skipped, so a peer only receives the
     * fields that are set. The JSON keys are snake_case, unlike the camelCase media envelope keys.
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
     * Returns null when the conversation, its contactId or the contact row is missing. Callers
     * pass that null on as the routing relay id.
     */
    private suspend fun getRecipientRelayId(conversationId: String): String? {
        val conversation = getDatabase().conversationDao().getConversation(conversationId) ?: return null
        val contactId = conversation.contactId ?: return null
        val contact = getDatabase().contactDao().getContact(contactId)
        return contact?.relayId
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
        // The staged file gets a random name so that concurrent sends cannot clash.
        // sendImageMessageFromFile later renames it to outbox_media/<messageId>.
        outboxDir.mkdirs()
        val encFile = File(outboxDir, UUID.randomUUID().toString())
        withContext(Dispatchers.IO) {
            encFile.writeBytes(encryptedData)
        }
        // The arguments are positional: fileName is null, width, height, duration, batch id and
        // thumbnail are all null, and onProgress is passed last.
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


    /**
     * Send an image/video/file message from an already encrypted local file: upload it to S3 or
     * fall back to the relay, then queue the message for delivery. Runs on the IO dispatcher.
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
        onProgress: ((messageId: String, progress: Float) -> Unit)? = null
    ): Result<String> = withContext(Dispatchers.IO) {
        // Any exception in the body reaches the catch below, which marks the message as failed
        // before returning the error.
        try {
            val timestamp = System.currentTimeMillis()

            val db = database
            val conversationDao = db.conversationDao()

            // The sequence number is incremented and then read back. It is taken before any check
            // below, so a send that fails later still advances the counter. A null read falls back
            // to 0.
            conversationDao.incrementLocalSeqNum(conversationId)
            val localSeqNum = conversationDao.getLocalSeqNum(conversationId) ?: 0L

            val recipientPublicKey = directCrypto.getContactPublicKey(conversationId)

            if (recipientPublicKey == null) {
                return@withContext Result.failure(Exception("No contact public key"))
            }

            // 1 = image, 2 = video, 3 = other file
            val mediaType = if (isVideo) MessageEntity.TYPE_VIDEO else if (mimeType.startsWith("image/")) MessageEntity.TYPE_IMAGE else MessageEntity.TYPE_FILE
            // For files, the stored content prefers the file name and then the caption, so a file
            // "a.pdf" with caption "x" is stored as "a.pdf". Images and videos store only the
            // caption. The envelope's "content" always carries the caption.
            val content = if (mediaType == MessageEntity.TYPE_FILE) fileName ?: caption ?: "" else caption ?: ""

            // Progress goes 0.02 here, then 0.05 once an S3 URL is obtained. The relay path skips
            // the 0.05 step.
            onProgress?.invoke(messageId, 0.02f)

            // === S3 BLOB UPLOAD for ALL media ===
            val encFile = File(encryptedFilePath)
            // S3 preparation is tried first, and the relay size check is always computed so that
            // it can decide whether falling back is possible.
            val s3Result = prepareS3Upload(encFile, onProgress, messageId)
            val relayBase64Size = relayBase64Size(encFile)
            val relayFallbackFits = relayBase64Size <= RELAY_BLOB_BASE64_LIMIT_BYTES
            // Send fails only when both routes are closed: no S3 URL, and the Base64 form is over
            // the relay limit. The message is marked failed, and observers get a retryable-failure
            // event that carries the same text as the returned error.
            if (s3Result == null && !relayFallbackFits) {
                val message = "Large media requires cloud upload; relay fallback is too small"
                Log.e("MessageSender", "$message for ${messageId.take(8)} (${encFile.length()} bytes encrypted)")
                db.sendTransactionDao().markMessageFailedFromQueued(messageId)
                messageEvents.emit(MessageEvent.MediaUploadRetryableFailure(messageId, message))
                return@withContext Result.failure(Exception(message))
            }

            // Inline JPEG poster frame for a video; null when there is none.
            val posterBase64 = inlineVideoPosterBase64(thumbnailPath, isVideo)

            // The transport choice below assigns all of transportKind, uploadUrl, mailboxId,
            // mediaRef and outboxPath, which are then used for the message row and the outbox row.
            val envelope = JSONObject()
            val transportKind: String
            val uploadUrl: String?
            val mailboxId: String?
            val mediaRef: String
            val outboxPath: String

            // S3 route: the envelope carries the blob id, CDN URL and download token, and the
            // outbox keeps the upload URL. The upload itself is not done here.
            if (s3Result != null) {
                // Move the ciphertext to outbox_media and keep it as the resend source.
                val outboxDir = File(app.filesDir, "outbox_media").apply { mkdirs() }
                val outboxFile = File(outboxDir, messageId)
                // A rename can fail, for example across filesystems. In that case the file is
                // copied over any existing file and the source is deleted, so exactly one copy
                // stays at outbox_media/<messageId>.
                if (!encFile.renameTo(outboxFile)) {
                    encFile.copyTo(outboxFile, overwrite = true)
                    encFile.delete()
                }
                outboxPath = outboxFile.absolutePath
                uploadUrl = s3Result.uploadUrl
                onProgress?.invoke(messageId, 0.05f)

                // The wire type is "video" when isVideo is set, "file" for the file type, and
                // "image" otherwise. This follows the same choice as mediaType above.
                envelope.put("type", if (isVideo) "video" else if (mediaType == 3) "file" else "image")
                envelope.put("id", messageId)
                envelope.put("content", caption ?: "")
                envelope.put("timestamp", timestamp)
                envelope.put("seq", localSeqNum)
                envelope.put("mimeType", mimeType)
                envelope.put("fileSize", fileSize)
                width?.let { envelope.put("width", it) }
                height?.let { envelope.put("height", it) }
                durationMs?.let { envelope.put("durationMs", it) }
                mediaBatchId?.let { envelope.put("mediaBatchId", it) }
                fileName?.let { envelope.put("fileName", it) }
                // The raw media key is placed in the envelope. The envelope is encrypted for the
                // contact in persistForDelivery, so the key travels only inside that ciphertext.
                envelope.put("mediaKey", Base64.encodeToString(encryptionKey, Base64.NO_WRAP))
                envelope.put("s3BlobId", s3Result.blobId)
                envelope.put("s3CdnUrl", s3Result.cdnUrl)
                envelope.put("s3DownloadToken", s3Result.downloadToken)
                posterBase64?.let { envelope.put("videoPosterMimeType", "image/jpeg"); envelope.put("videoPosterJpegB64", it) }
                // This reference is stored as mediaRemoteUrl. The CDN URL is last, so any colons
                // it holds follow the fixed fields.
                mediaRef = "s3:${s3Result.blobId}:${Base64.encodeToString(encryptionKey, Base64.NO_WRAP)}:${s3Result.downloadToken}:${s3Result.cdnUrl}"
                // Base64 with NO_WRAP never produces ':', so the blob id and key fields of the
                // "s3:" reference split cleanly, and the CDN URL is taken as the remainder.
                Log.i("MessageSender", "S3 upload prepared for ${messageId.take(8)}, blob=${s3Result.blobId}")
                // transportKind becomes the outbox mediaUploadKind. The S3 route has no media
                // mailbox.
                transportKind = "s3"
                mailboxId = null
            } else {
                Log.w("MessageSender", "S3 unavailable, relay fallback for ${messageId.take(8)}")
                // Relay route: the base mailbox comes from the contact key or, failing that, from
                // the conversation. The media mailbox is "<base>_media_<messageId>", so each
                // message gets its own mailbox.
                val relayBaseLabel = recipientPublicKey?.let { directCrypto.deriveMailbox(it) }
                    ?: directCrypto.deriveMailboxForConversation(conversationId)
                if (relayBaseLabel == null) {
                    return@withContext Result.failure(Exception("No mailbox for media"))
                }
                // Media goes to its own mailbox, derived from the conversation mailbox.
                val mailbox = "${relayBaseLabel}_media_${messageId}"
                val outboxDir = File(app.filesDir, "outbox_media").apply { mkdirs() }
                val outboxFile = File(outboxDir, messageId)
                if (!encFile.renameTo(outboxFile)) {
                    encFile.copyTo(outboxFile, overwrite = true)
                    encFile.delete()
                }
                // Uses the same move-or-copy step as the S3 branch, so both routes leave the
                // ciphertext at outbox_media/<messageId>.
                outboxPath = outboxFile.absolutePath

                envelope.put("type", if (isVideo) "video" else if (mediaType == 3) "file" else "image")
                envelope.put("id", messageId)
                envelope.put("content", caption ?: "")
                envelope.put("timestamp", timestamp)
                envelope.put("seq", localSeqNum)
                envelope.put("mimeType", mimeType)
                envelope.put("fileSize", fileSize)
                width?.let { envelope.put("width", it) }
                height?.let { envelope.put("height", it) }
                durationMs?.let { envelope.put("durationMs", it) }
                mediaBatchId?.let { envelope.put("mediaBatchId", it) }
                fileName?.let { envelope.put("fileName", it) }
                envelope.put("mediaKey", Base64.encodeToString(encryptionKey, Base64.NO_WRAP))
                // The receiver learns where to fetch the media from through "mediaMailbox", which
                // replaces the s3* fields of the other branch.
                envelope.put("mediaMailbox", mailbox)
                posterBase64?.let { envelope.put("videoPosterMimeType", "image/jpeg"); envelope.put("videoPosterJpegB64", it) }
                // The reference is "relay:<base>_media_<id>:<base64 key>". It has the same
                // colon-separated layout as the S3 form, but without a token or URL.
                mediaRef = "relay:$mailbox:${Base64.encodeToString(encryptionKey, Base64.NO_WRAP)}"
                transportKind = "relay"
                mailboxId = mailbox
                uploadUrl = null
            }
            // Attach the sender profile to the envelope.
            addSenderProfile(envelope)
            // The row starts as queued with the media marked locally ready. mediaUrl and
            // mediaLocalPath both point at the original plaintext path, and mediaRemoteUrl holds
            // the transport reference built above.
            val markerEntity = MessageEntity(
                id = messageId, conversationId = conversationId, senderId = null,
                content = content, contentType = mediaType, status = MessageEntity.STATUS_QUEUED, timestamp = timestamp,
                seqNum = localSeqNum, mediaUrl = localPath, mediaRemoteUrl = mediaRef, mediaLocalPath = localPath, mediaDownloadStatus = MessageEntity.MEDIA_DOWNLOAD_LOCAL_READY,
                mediaMimeType = mimeType, mediaSize = fileSize,
                mediaWidth = width, mediaHeight = height, mediaDuration = durationMs, mediaBatchId = mediaBatchId,
)
            // No last-message values are passed, so the plain persistSend path is used. On success
            // the outbox is processed at once; on failure the queued row is marked failed.
            return@withContext persistForDelivery(conversationId, markerEntity, envelope, mediaFilePath = outboxPath, mediaMailboxAddress = mailboxId, mediaUploadKind = transportKind, mediaUploadUrl = uploadUrl).fold(
                onSuccess = {
                    app.messagingService.outboxManager.processNow()
                    Result.success(messageId)
                },
                onFailure = { error ->
                    database.sendTransactionDao().markMessageFailedFromQueued(messageId)
                    Result.failure(error)
                }
            )
        } catch (e: Exception) {
            // This catch also covers exceptions thrown by persistForDelivery. Marking the message
            // failed is wrapped so that a second error cannot hide the first one.
            Log.e("MessageSender", "Send media failed: ${e.message}", e)
            // Mark the queued message as failed so it doesn't stay stuck
            try { database.sendTransactionDao().markMessageFailedFromQueued(messageId) } catch (_: Exception) {}
            Result.failure(e)
        }
    }


    /**
     * Fetch the S3 upload URL and blob ID for the encrypted file.
     * Returns null if S3 preparation fails.
     */
    private suspend fun prepareS3Upload(
        encFile: File,
        onProgress: ((messageId: String, progress: Float) -> Unit)?,
        messageId: String
    ): S3UploadInfo? {
        // Only asks the relay for an upload slot sized to the encrypted file; no bytes are sent
        // here. Any failure, including one unwrapped by getOrThrow, is logged and turned into
        // null, which means "use the relay".
        return try {
            val client = relayClient
            val encSize = encFile.length()
            val s3Response = client.getS3UploadUrl(encSize).getOrThrow()

            onProgress?.invoke(messageId, 0.05f)
            Log.i(TAG, "S3 upload URL prepared for ${messageId.take(8)}: ${s3Response.blobId}")

            s3Response
        } catch (e: Exception) {
            Log.w(TAG, "S3 upload preparation failed: ${e.message}")
            null
        }
    }

    /**
     * Standard padded Base64 length: every started group of 3 bytes becomes 4 characters. For
     * example, 10 bytes gives (12 / 3) * 4 = 16.
     */
    private fun relayBase64Size(file: File): Long = ((file.length() + 2) / 3) * 4

    private fun inlineVideoPosterBase64(thumbnailPath: String?, isVideo: Boolean): String? {
        // A poster is inlined only for videos with a non-blank thumbnail path, and only when the
        // file exists with a length from 1 to 32768 bytes. Every other case, and any read error,
        // gives null.
        if (!isVideo || thumbnailPath.isNullOrBlank()) return null
        return try {
            val thumbFile = File(thumbnailPath)
            // Only small posters (up to 32 KiB) are sent inline
            if (!thumbFile.exists() || thumbFile.length() <= 0 || thumbFile.length() > 32768L) {
                Log.d(TAG, "Skipping inline video poster: ${thumbFile.length()} bytes")
                return null
            }
            // A 32768-byte poster encodes to 43,692 characters, which bounds how much it adds to
            // the envelope.
            Base64.encodeToString(thumbFile.readBytes(), Base64.NO_WRAP)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to inline video poster: ${e.message}")
            null
        }
    }

    /**
     * Send an encrypted voice message.
     * The encrypted data is written to a file in outbox_media and then sent
     * through sendVoiceMessageFromFile.
     */
    suspend fun sendVoiceMessage(
        conversationId: String,
        localPath: String,
        encryptedData: ByteArray,
        encryptionKey: ByteArray,
        mimeType: String,
        fileSize: Long,
        durationMs: Long,    // Voice note duration in milliseconds
        onProgress: ((messageId: String, progress: Float) -> Unit)? = null
    ): Result<String> = withContext(Dispatchers.IO) {
        try {
            // A new id is made on each call, so calling again with the same data creates a
            // separate message.
            val messageId = UUID.randomUUID().toString()

            // Stage the encrypted data in internal storage.
            val voiceDir = File(app.filesDir, "outbox_media").apply { mkdirs() }
            // The "voice_prepare_" prefix keeps this staging file apart from the final
            // "voice_<id>" name used by sendVoiceMessageFromFile.
            val encFile = File(voiceDir, "voice_prepare_$messageId")
            encFile.writeBytes(encryptedData)

            // Errors inside the callee are handled there. This catch only covers staging failures,
            // such as the write above.
            return@withContext sendVoiceMessageFromFile(
                messageId = messageId,
                conversationId = conversationId,
                localPath = localPath,
                encryptedFilePath = encFile.absolutePath,
                encryptionKey = encryptionKey,
                mimeType = mimeType,
                fileSize = fileSize,
                durationMs = durationMs,
                onProgress = onProgress
            )
        } catch (e: Exception) {
            Log.e(TAG, "Send voice failed: ${e.message}", e)
            Result.failure(e)
        }
    }

    // ==================== VOICE MESSAGE SENDING ====================

    /**
     * Send a voice message to peer.
     */
    suspend fun sendVoiceMessageFromFile(
        messageId: String,
        conversationId: String,
        localPath: String,
        encryptedFilePath: String,
        encryptionKey: ByteArray,
        mimeType: String,
        fileSize: Long,
        durationMs: Long,
        onProgress: ((String, Float) -> Unit)? = null
    ): Result<String> = withContext(Dispatchers.IO) {
            // Voice messages always go through the relay, to a per-message mailbox; S3 is never
            // tried. Every early failure marks the queued message failed before returning.
            try {
                val now = System.currentTimeMillis()
                val peerPubKey = directCrypto.getContactPublicKey(conversationId)
                if (peerPubKey == null) {
                    getDatabase().sendTransactionDao().markMessageFailedFromQueued(messageId)
                    return@withContext Result.failure(Exception("No contact public key"))
                }

                // The content is the formatted duration, so 125000 ms is shown as "2:05". The row
                // starts as queued, with the local file ready.
                val queuedMessage = MessageEntity(
                    id = messageId, conversationId = conversationId, senderId = null,
                    content = formatDuration(durationMs), contentType = MessageEntity.TYPE_VOICE,
                    status = MessageEntity.STATUS_QUEUED, timestamp = now, mediaLocalPath = localPath,
                    mediaUrl = localPath, mediaDownloadStatus = MessageEntity.MEDIA_DOWNLOAD_LOCAL_READY,
                    mediaMimeType = mimeType, mediaSize = fileSize, mediaDuration = durationMs
                )

                onProgress?.invoke(messageId, 0f)

                // Same mailbox fallback as the media relay path. The voice mailbox becomes
                // "<base>_voice_<messageId>".
                val baseMailbox = directCrypto.deriveMailbox(peerPubKey)
                    ?: directCrypto.deriveMailboxForConversation(conversationId)
                if (baseMailbox == null) {
                    getDatabase().sendTransactionDao().markMessageFailedFromQueued(messageId)
                    return@withContext Result.failure(Exception("No mailbox for voice"))
                }
                val voiceMailbox = "${baseMailbox}_voice_${messageId}"

                val outboxDir = File(app.filesDir, "outbox_media")
                outboxDir.mkdirs()
                val copyPath = File(outboxDir, "voice_$messageId")
                val encryptedFileObj = File(encryptedFilePath)
                // Checked before the move, so an empty or absent staging file fails the send
                // instead of queuing an empty upload.
                if (!encryptedFileObj.exists() || encryptedFileObj.length() == 0L) {
                    getDatabase().sendTransactionDao().markMessageFailedFromQueued(messageId)
                    return@withContext Result.failure(Exception("Encrypted voice file missing"))
                }
                // Same move-or-copy step as for media. The staged file ends up at
                // outbox_media/voice_<messageId>.
                if (!encryptedFileObj.renameTo(copyPath)) {
                    encryptedFileObj.copyTo(copyPath, true)
                    encryptedFileObj.delete()
                }

                // The envelope carries the id under both "id" and "message_id", and uses
                // snake_case keys, unlike the media envelope.
                val messageEnvelope = JSONObject().apply {
                    put("type", "voice")
                    put("id", messageId)
                    put("message_id", messageId)
                    put("timestamp", now)
                    put("voice_key", Base64.encodeToString(encryptionKey, Base64.NO_WRAP))
                    put("voice_size", fileSize)
                    put("duration_ms", durationMs)
                    put("mime_type", mimeType)
                    put("voice_mailbox", voiceMailbox)
                }
                addSenderProfile(messageEnvelope)

                // The stored media URI points at the relay mailbox and carries the voice key
                val queuedForRelay = queuedMessage.copy(mediaRemoteUrl = "relay:$voiceMailbox:${Base64.encodeToString(encryptionKey, Base64.NO_WRAP)}")

                // Called with upload kind "relay" and no last-message values, so the conversation
                // preview is updated separately after a successful persist.
                val persistResult = persistForDelivery(conversationId, queuedForRelay, messageEnvelope, copyPath.absolutePath, voiceMailbox, "relay")
                return@withContext if (persistResult.isSuccess) {
                    // The preview text is the fixed "Voice message", and its time matches the
                    // message timestamp.
                    getDatabase().conversationDao().updateLastMessage(conversationId, messageId, "Voice message", now)
                    onProgress?.invoke(messageId, 0.5f)
                    // Progress stops at 0.5 here; nothing in this class reports completion.
                    app.messagingService.outboxManager.processNow()
                    Result.success(messageId)
                } else {
                    getDatabase().sendTransactionDao().markMessageFailedFromQueued(messageId)
                    Result.failure(persistResult.exceptionOrNull() ?: Exception("Persist failed"))
                }
            } catch (e: Exception) {
                Log.e(TAG, "Send voice failed: ${e.message}", e)
                try { getDatabase().sendTransactionDao().markMessageFailedFromQueued(messageId) } catch (_: Exception) {}
                Result.failure(e)
            }
        }
    /**
     * Stores a control payload straight to the relay without an outbox row. It returns success
     * without sending anything for saved-messages conversations and for blocked contacts.
     */
    private suspend fun sendControl(conversationId: String, control: JSONObject): Result<Unit> =
        withContext(Dispatchers.IO) {
            try {
                val conversation = database.conversationDao()
                    .getConversation(conversationId)
                    ?: return@withContext Result.failure(Exception("Conversation not found"))

                if (conversation.isSavedMessages) {
                    return@withContext Result.success(Unit)
                }

                // Checks that the conversation exists and the contact is not blocked before any
                // key lookup or encryption.
                val contact = conversation.contactId?.let { database.contactDao().getContact(it) }
                // Nothing is sent to blocked contacts; a missing contact is not treated as blocked.
                if (contact?.isBlocked == true) return@withContext Result.success(Unit)

                val contactPubKey = directCrypto.getContactPublicKey(conversationId)
                    ?: return@withContext Result.failure(Exception("No contact public key"))

                val payload = control.toString().toByteArray(Charsets.UTF_8)

                val encrypted = directCrypto.encrypt(contactPubKey, payload)
                    ?: return@withContext Result.failure(Exception("Encryption failed"))

                val recipientRelayId = getRecipientRelayId(conversationId)
                val inboxMailbox = directCrypto.deriveInboxMailbox(contactPubKey)
                // There is no conversation-derived fallback here. If the key gives no shared
                // mailbox, only the inbox path can deliver.
                val sharedMailbox = directCrypto.deriveMailbox(contactPubKey)
                val client = app.relayClient

                var inboxDelivered = false
                if (inboxMailbox != null) {
                    // The sealed id comes from controlSealedMessageId, so controls that carry an
                    // id keep it inside the seal.
                    val sealed = directCrypto.sealInboxMessage(
                        recipientPublicKey = contactPubKey,
                        messageId = controlSealedMessageId(control),
                        envelope = payload
                    )
                    if (sealed == null) {
                        Log.w(TAG, "Control inbox sealing failed; shared-mailbox path will be attempted")
                    } else {
                        try {
                            // A store that fails or throws just leaves inboxDelivered false.
                            // Sealing failures are logged, but store failures are not.
                            val result = client.storeBlob(inboxMailbox, sealed, recipientRelayId)
                            inboxDelivered = result.isSuccess
                        } catch (e: Exception) {
                            // Inbox store failure falls through to the shared mailbox.
                        }
                    }
                }

                // The send succeeds if either the inbox or the shared mailbox stored the blob.
                var sharedDelivered = false
                // The shared store is tried even after a successful inbox store, so both mailboxes
                // can receive the same control.
                if (sharedMailbox != null) {
                    try {
                        sharedDelivered = client.storeBlob(sharedMailbox, encrypted, recipientRelayId).isSuccess
                    } catch (e: Exception) {
                        // Counted as not delivered.
                    }
                }

                // Fails only when neither store reported success. A null shared mailbox counts as
                // not delivered.
                if (!sharedDelivered && !inboxDelivered) {
                    return@withContext Result.failure(Exception("Control send failed"))
                }
                Result.success(Unit)
            } catch (e: Exception) {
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
        // Example: type "control", action "reaction", message_id "m1", timestamp 1700 gives
        // "control:control:reaction:m1:1700". A missing action becomes "event", and a missing
        // timestamp uses the current time.
        val id = control.optString("id")
        if (id.isNotEmpty()) return id
        val messageId = control.optString("message_id")
        if (messageId.isNotEmpty()) {
            return "control:${control.optString("type", "control")}:${control.optString("action").takeIf { it.isNotEmpty() } ?: "event"}:$messageId:${control.optLong("timestamp", System.currentTimeMillis())}"
        }
        // Controls with neither an id nor a message_id, such as typing indicators, get a new
        // random id on every call.
        return "control:${UUID.randomUUID()}"
    }

    /**
     * The control id is deterministic ("receipt:<id>:delivered"), so repeated calls for one
     * message reuse a single outbox row.
     */
    suspend fun sendDeliveryReceipt(conversationId: String, messageId: String): Result<Unit> = withContext(Dispatchers.IO) {
        val controlId = receiptControlId(messageId, "delivered")
        val control = JSONObject().apply {
            put("id", controlId)
            put("type", "receipt")
            put("message_id", messageId)
            put("status", "delivered")
            put("timestamp", System.currentTimeMillis())
        }
        // The outbox is processed for this control only when queuing returned success.
        persistControlForDelivery(conversationId, controlId, control).also { result ->
            if (result.isSuccess) {
                Log.d(TAG, "Delivery receipt queued: ${messageId.take(8)}")
                app.messagingService.outboxManager.processNow(controlId)
            }
        }
    }

    /// Send a read receipt for a message
    suspend fun sendReadReceipt(conversationId: String, messageId: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            // The read state is recorded locally first, whatever happens to the network part. This
            // is skipped when the conversation or its contactId is missing.
            val conversation = database.conversationDao().getConversation(conversationId)
            conversation?.contactId?.let { contactId ->
                database.deliveryReceiptDao().markRead(messageId, contactId)
            }

            val controlId = receiptControlId(messageId, "read")
            // The id of the matching delivered receipt is worked out so that it can be removed
            // once the read receipt is queued.
            val deliveredId = receiptControlId(messageId, "delivered")
            val control = JSONObject().apply {
                put("id", controlId)
                put("type", "receipt")
                put("message_id", messageId)
                put("status", "read")
                put("timestamp", System.currentTimeMillis())
            }
            persistControlForDelivery(conversationId, controlId, control).also { result ->
                if (result.isSuccess) {
                    // Drop the queued delivered receipt for the same message from the outbox.
                    database.outboxDao().delete(deliveredId)
                    // A read receipt makes the pending delivered receipt unnecessary, so that row
                    // was deleted from the outbox just above.
                    Log.d(TAG, "Read receipt queued: ${messageId.take(8)}")
                    app.messagingService.outboxManager.processNow(controlId)
                }
            }
        }

    /**
     * Example: message "abc" with status "read" gives "receipt:abc:read". A fixed id per message
     * and status is what lets insertIfAbsent skip duplicates.
     */
    private fun receiptControlId(messageId: String, status: String): String {
        return "receipt:$messageId:$status"
    }

    private suspend fun retrySendControl(
        conversationId: String,
        payload: JSONObject,
        operation: String,
        correlationId: String
    ): Result<Unit> {
        // Four attempts with waits of 300, 600 and 1200 ms between them, about 2.1 s of delay in
        // total. There is no wait after the last failure.
        val maxAttempts = 4
        var delayMs = 300L

        for (attempt in 0 until maxAttempts) {
            val result = sendControl(conversationId, payload)
            if (result.isSuccess) {
                if (attempt > 0) {
                    Log.i(TAG, "$operation for $correlationId succeeded on attempt ${attempt + 1}")
                }
                return Result.success(Unit)
            }

            Log.w(TAG, "$operation for $correlationId attempt ${attempt + 1} failed")
            // Doubling only happens between attempts, so delayMs never grows past 1200.
            if (attempt < maxAttempts - 1) {
                delay(delayMs)
                delayMs *= 2
            }
        }

        Log.e(TAG, "$operation for $correlationId failed after $maxAttempts attempts")
        return Result.failure(Exception("$operation failed after $maxAttempts attempts"))
    }


    /**
     * Best effort: a single attempt whose result is discarded. It is skipped for saved messages
     * and for conversations where no message has been received yet.
     */
    suspend fun sendTypingIndicator(conversationId: String, isTyping: Boolean) {
        withContext(Dispatchers.IO) {
            val conv = getDatabase().conversationDao().getConversation(conversationId)
            if (conv?.isSavedMessages == true) return@withContext

            // Skip if nothing has been received in this conversation yet
            val receivedMsgCount = getDatabase().messageDao().getReceivedMessageCount(conversationId)
            if (receivedMsgCount <= 0) return@withContext

            val json = JSONObject().apply {
                put("type", "control")
                put("action", if (isTyping) "typing" else "stop_typing")
                put("timestamp", System.currentTimeMillis())
            }
            // The control has no id or message_id, so it is sealed under a random id.
            sendControl(conversationId, json)
        }
    }

    /**
     * Sent directly with retries. No local reaction state is changed here.
     */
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

    /**
     * The local edit is applied before any network attempt, and it stays in place even if all
     * retries fail. The edited event is emitted only on success.
     */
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
            // The message id is used as the correlation id in the retry logs.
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
        // This always succeeds: the message is soft-deleted locally and observers are told it was
        // not deleted for everyone.
        return withContext(Dispatchers.IO) {
            getDatabase().messageDao().softDeleteMessage(messageId)
            messageEvents.emit(MessageEvent.MessageDeleted(messageId, false))
            return@withContext Result.success(Unit)
        }
    }


    /**
     * Delete a message for everyone. The message is soft-deleted locally, a delete control
     * is sent to the peer, and a MessageDeleted event is emitted once the send succeeds.
     */
    suspend fun deleteMessageForEveryone(conversationId: String, messageId: String): Result<Unit> = withContext(Dispatchers.IO) {
        val messageDao = database.messageDao()
        // The local soft delete happens first and is not undone if the peer cannot be reached.
        messageDao.softDeleteMessage(messageId)

        val msg = JSONObject().apply {
            put("type", "control")
            put("action", "delete_everyone")
            put("message_id", messageId)
            put("timestamp", System.currentTimeMillis())
        }

        // Uses the same retry schedule as reactions and edits. A failure leaves the message
        // deleted only on this device.
        retrySendControl(conversationId, msg, "delete_everyone", messageId).also { result ->
            if (result.isSuccess) {
                messageEvents.emit(MessageEvent.MessageDeleted(messageId, forEveryone = true))
            }
        }
    }

    /**
     * Send our profile to a conversation's peer.
     */
    suspend fun sendProfileUpdate(conversationId: String) = withContext(Dispatchers.IO) {
        // The random id makes each profile update a distinct control and is also its sealed
        // message id. Errors are only logged, so callers do not receive a failure result.
        try {
            val msg = org.json.JSONObject().apply {
                put("type", "profile")
                put("id", java.util.UUID.randomUUID().toString())
                put("timestamp", System.currentTimeMillis())
            }
            addSenderProfile(msg)
            retrySendControl(conversationId, msg, "profile", msg.optString("id"))
        } catch (e: Exception) {
            Log.e("MessageSender", "Profile update failed: ${e.message}")
        }
    }

    /**
     * Send our profile to the peer whose public key is [contactPublicKey], through the
     * conversation held with that contact.
     */
    suspend fun sendProfileUpdateToContact(contactPublicKey: ByteArray) = withContext(Dispatchers.IO) {
        // Returns without sending when no contact matches the key or the contact has no
        // conversation.
        val contact = database.contactDao().getContactByPublicKey(contactPublicKey) ?: return@withContext
        val conversation = database.conversationDao().getConversationByContact(contact.id) ?: return@withContext
        sendProfileUpdate(conversation.id)
    }

    /**
     * Send read receipts for all unread received messages in a conversation.
     */
    suspend fun sendReadReceiptsForConversation(conversationId: String) = withContext(Dispatchers.IO) {
        val messageDao = database.messageDao()
        // Receipts are queued one at a time in order, each triggering its own outbox run. The
        // unread count is then cleared whatever the individual results were.
        val unread = messageDao.getUnreadReceivedMessageIds(conversationId)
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
        // The cutoff is 24 h, that is 86,400,000 ms before now.
        val cutoff = System.currentTimeMillis() - 24L * 60 * 60 * 1000
        val pendingReceipts = database.messageDao().getRecentReceivedMessages(cutoff)
        if (pendingReceipts.isEmpty()) return@withContext
        Log.i("MessageSender", "Resending delivery receipts for ${pendingReceipts.size} recent messages")
        // Each receipt reuses its deterministic id, so one that is still queued is woken for retry
        // instead of being duplicated.
        for (msg in pendingReceipts) {
            sendDeliveryReceipt(msg.conversationId, msg.id)
        }
    }

    /**
     * Whole seconds are kept and the remainder is dropped. For example, 61999 ms gives "1:01", and
     * minutes are not capped at 59.
     */
    private fun formatDuration(ms: Long): String {
        val totalSecs = ms / 1000
        val mins = totalSecs / 60
        val secs = totalSecs % 60
        return String.format("%d:%02d", mins, secs)
    }
}
