/*
 * Validates, stages and applies an encrypted backup, and records each step in a RestoreJournal so
 * that a failed or interrupted restore can be resumed or cleaned up. preflight reads the wrapper,
 * checks the version and the ciphertext hash, decrypts and validates the payload, and copies the
 * file into a staging directory named by the payload hash. restorePreflighted then stages media,
 * rewrites the database inside one Room transaction, and last restores identity keys and profile
 * preferences, marking a new journal phase before each step. resumeRestore and the two cleanup
 * methods act on the recorded journal entry; the staged copy is deleted on completion, on clearing
 * or on abandoning.
 */
package com.miravo.xentrop.service.backup

import android.util.Base64
import androidx.room.withTransaction
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.data.entity.CallEntity
import com.miravo.xentrop.data.entity.ContactEntity
import com.miravo.xentrop.data.entity.ConversationEntity
import com.miravo.xentrop.data.entity.DeliveryReceiptEntity
import com.miravo.xentrop.data.entity.IdentityConflictEntity
import com.miravo.xentrop.data.entity.MessageEntity
import com.miravo.xentrop.data.entity.PendingIdentityMessageEntity
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Collects the string value of field from every object in the array. A null array yields an empty
 * set, and duplicate values collapse into one entry.
 */
internal fun JSONArray?.ids(field: String): Set<String> =
    if (this == null) emptySet() else buildSet {
        for (index in 0 until length()) add(getJSONObject(index).getString(field))
    }

/**
 * Calls block with each element in index order; getJSONObject throws if an element is not an
 * object.
 */
internal fun JSONArray.forEachObject(block: (JSONObject) -> Unit) {
    for (index in 0 until length()) block(getJSONObject(index))
}

/**
 * Adds up field across all objects, counting a missing or non-numeric value as 0. For sizes 100,
 * absent and 50, the total is 150.
 */
internal fun JSONArray.sumLong(field: String): Long =
    (0 until length()).fold(0L) { total, index -> total + getJSONObject(index).optLong(field, 0) }

internal fun String.isLocalMediaReference(): Boolean =
    startsWith("/") || startsWith("file:") || startsWith("content://")

/**
 * journal is the only parameter without a default, so every caller decides where restore progress
 * is persisted. mediaPackager defaults to one built on the same app instance.
 */
class RestoreCoordinator(
    internal val app: XentropApp = XentropApp.getInstance(),
    private val crypto: BackupCrypto = BackupCrypto(),
    private val journal: RestoreJournal,
    private val mediaPackager: BackupMediaPackager = BackupMediaPackager(app)
) {
    // Recomputed from filesDir on each access. Both the staged copy and the containment check in
    // deleteRecordedStagedBackup resolve against it.
    private val restoreStagingDir: File
        get() = File(app.filesDir, RESTORE_STAGING_DIR)

    // Reads and decrypts the backup without touching the database. It returns counts for display
    // plus the decrypted payload that restorePreflighted applies. restore and resumeRestore also
    // call it to rebuild the payload from the file.
    fun preflight(passphrase: String, backupFile: File): Result<RestorePreflight> = runCatching {
        val entryBeforePreflight = journal.read()
        // When the current entry reports isMutatingRecovery, preflight leaves the journal
        // untouched on success and on failure, so the recorded mode, phase and path survive for
        // resumeRestore. Otherwise the entry is overwritten with a fresh Validating one.
        val preservesMutatingJournal = entryBeforePreflight?.isMutatingRecovery == true
        if (!preservesMutatingJournal) {
            journal.mark(RestoreJournalPhase.Validating, backupFile.name)
        }
        // The whole file is read into memory as UTF-8 text before parsing.
        val json = backupFile.inputStream().buffered().use { it.readBytes().toString(Charsets.UTF_8) }
        val wrapper = JSONObject(json)
        if (!wrapper.optBoolean("xentrop_backup", false)) {
            throw IllegalArgumentException("Not a valid Xentrop backup file")
        }
        // A wrapper without a version is treated as version 1. Anything above 4 is rejected before
        // any decryption work.
        val version = wrapper.optInt("version", 1)
        if (version > 4) {
            throw IllegalArgumentException("Unsupported backup version: $version")
        }
        // The decoded data bytes are checked against the optional ciphertextSha256 and then passed
        // to decryptPayload as its salt argument.
        val salt = Base64.decode(wrapper.getString("data"), Base64.NO_WRAP)
        validateCiphertextHash(wrapper, salt)
        // A null result from decryptPayload is reported as a wrong password or a damaged file.
        val payloadBytes = crypto.decryptPayload(passphrase, wrapper, salt, version)
            ?: throw IllegalArgumentException("Wrong password or corrupted backup")
        val payload = JSONObject(payloadBytes.toString(Charsets.UTF_8))
        // A payload without a scope counts as AllTime.
        val scope = BackupScope.fromWireName(payload.optString("scope", BackupScope.AllTime.wireName))
        validatePayload(payload, version)
        // This hash identifies the payload. It names the staged copy and is stored in the restore
        // plan, where resumeRestore compares it with the hash from a fresh preflight.
        val payloadSha256 = sha256Base64(payloadBytes)
        val stagedFile = ensureDurableRestoreFile(backupFile, payloadSha256)
        // partial defaults to true for any scope other than AllTime. Media count and total bytes
        // come from media.files, with missing sizes counted as 0.
        RestorePreflight(
            version = version,
            scope = scope,
            isPartial = payload.optBoolean("partial", scope != BackupScope.AllTime),
            contacts = payload.optJSONArray("contacts")?.length() ?: 0,
            conversations = payload.optJSONArray("conversations")?.length() ?: 0,
            messages = payload.optJSONArray("messages")?.length() ?: 0,
            calls = payload.optJSONArray("calls")?.length() ?: 0,
            mediaFiles = payload.optJSONObject("media")?.optJSONArray("files")?.length() ?: 0,
            mediaBytes = payload.optJSONObject("media")?.optJSONArray("files")?.sumLong("sizeBytes") ?: 0L,
            payloadSha256 = payloadSha256,
            stagedBackupFilePath = stagedFile.absolutePath,
            plaintextPayload = payload
        ).also {
            // The plan records the staged copy rather than the caller's file, so a resume reads a
            // file inside the app's own storage. restoreMode stays null until restorePreflighted
            // resolves one.
            if (!preservesMutatingJournal) {
                journal.beginRestorePlan(
                    phase = RestoreJournalPhase.ReadyForRestore,
                    backupFile = stagedFile,
                    restoreMode = null,
                    payloadSha256 = payloadSha256
                )
            }
        }
    }.onFailure {
        // The journal is read again because it may have changed during this call. An entry that
        // reports isMutatingRecovery is kept as is, so its failure state and plan are not
        // replaced.
        val existing = journal.read()
        if (existing?.isMutatingRecovery != true) {
            journal.mark(RestoreJournalPhase.Failed, backupFile.name, it.message)
        }
    }

    // Runs preflight and the restore back to back on the same file; either failure ends in a
    // Failed journal mark.
    suspend fun restore(
        passphrase: String,
        backupFile: File,
        requestedMode: RestoreMode? = null
    ): Result<RestoreResult> = runCatching {
        val preflight = preflight(passphrase, backupFile).getOrThrow()
        restorePreflighted(preflight, requestedMode).getOrThrow()
    }.onFailure {
        // The two-argument mark keeps the recorded path, mode and hash and changes only the phase,
        // failedPhase and error.
        journal.mark(RestoreJournalPhase.Failed, it.message)
    }

    suspend fun restorePreflighted(
        preflight: RestorePreflight,
        requestedMode: RestoreMode? = null
    ): Result<RestoreResult> = runCatching {
        val backupFile = File(preflight.stagedBackupFilePath)
        // The resolved mode is written into the journal on the next line, so a later resumeRestore
        // replays the same mode.
        val restoreMode = requestedMode.resolveRestoreMode(preflight.isPartial)
        // beginRestorePlan replaces the whole entry, which drops any earlier failedPhase and error
        // but keeps the original startedAt.
        journal.beginRestorePlan(RestoreJournalPhase.MediaStaging, backupFile, restoreMode, preflight.payloadSha256)
        // Media is staged before any table changes. The returned map from backup message id to
        // local path feeds mediaLocalPath in applyDatabasePayload.
        val localMediaByBackupId = mediaPackager.restoreEmbeddedMedia(preflight.plaintextPayload)
        mediaPackager.restoreMediaPreviews(preflight.plaintextPayload)
        journal.mark(RestoreJournalPhase.MediaStaged)

        journal.mark(RestoreJournalPhase.DatabaseRestoring)
        // Clearing and inserting run in one Room transaction, so an exception anywhere in
        // restorePreflightedDbResult rolls back every table change. The journal then shows Failed
        // with failedPhase DatabaseRestoring.
        val dbResult = app.database.withTransaction {
            restorePreflightedDbResult(restoreMode, preflight, localMediaByBackupId)
        }

        // Identity and preferences are written after the transaction commits. A failure here
        // leaves the restored database in place with failedPhase PreferencesRestoring, and
        // resumeRestore then reruns only this step.
        journal.mark(RestoreJournalPhase.PreferencesRestoring)
        applyIdentityAndProfile(preflight.plaintextPayload)
        app.reinitializeRuntimeAfterRestore()
        journal.mark(RestoreJournalPhase.Complete)
        // The entry is read before clear, because clear removes the only record of the staged file
        // path.
        deleteRecordedStagedBackup(journal.read())
        journal.clear()
        dbResult
    }.onFailure {
        journal.mark(RestoreJournalPhase.Failed, it.message)
    }

    // Restarts a restore from its journal entry. The passphrase is needed again because preflight
    // must decrypt the staged file once more.
    suspend fun resumeRestore(passphrase: String): Result<RestoreResult> = runCatching {
        val entry = journal.read() ?: throw IllegalStateException("No restore to resume")
        // Resuming is allowed when the entry says mustResume, when media staging finished, or when
        // the failure came after data changed. Any other state has to go through
        // clearFailedRestore.
        if (!entry.mustResume && entry.phase != RestoreJournalPhase.MediaStaged && !entry.failedAfterMutation) {
            throw IllegalArgumentException("Restore can be cleaned up instead of resumed")
        }
        val backupPath = entry.backupFilePath ?: throw IllegalStateException("Restore file is missing")
        val backupFile = File(backupPath)
        if (!backupFile.isFile) throw IllegalArgumentException("Restore file is no longer available")
        // The mode always comes from the recorded plan; a resumed restore never resolves it again.
        val restoreMode = entry.restoreMode ?: throw IllegalStateException("Restore mode is missing")
        val preflight = preflight(passphrase, backupFile).getOrThrow()
        // The payload hash from this new preflight must equal the one saved when the plan began,
        // so a staged file whose contents changed is refused.
        require(preflight.payloadSha256 == entry.payloadSha256) {
            "Restore file no longer matches the recorded restore plan"
        }
        // For a Failed entry, the phase that was running at the failure decides where to restart.
        // For example, phase Failed with failedPhase PreferencesRestoring reruns only identity and
        // profile, while failedPhase DatabaseRestoring reruns the full restore.
        val effectivePhase = if (entry.phase == RestoreJournalPhase.Failed) {
            entry.failedPhase
        } else {
            entry.phase
        }
        if (effectivePhase == RestoreJournalPhase.PreferencesRestoring) {
            journal.mark(RestoreJournalPhase.PreferencesRestoring)
            applyIdentityAndProfile(preflight.plaintextPayload)
            app.reinitializeRuntimeAfterRestore()
            journal.mark(RestoreJournalPhase.Complete)
            deleteRecordedStagedBackup(journal.read())
            journal.clear()
            // The database was already committed, so the counts come from the payload array sizes
            // rather than from inserts.
            RestoreResult(
                contacts = preflight.contacts,
                conversations = preflight.conversations,
                messages = preflight.messages,
                calls = preflight.calls
            )
        } else {
            // Every other phase starts over from media staging and repeats the database step in
            // the recorded mode.
            restorePreflighted(preflight, restoreMode).getOrThrow()
        }
    }.onFailure {
        journal.mark(RestoreJournalPhase.Failed, it.message)
    }

    // Succeeds without doing anything when no journal exists. Only entries that canCancelSafely or
    // canCleanFailed may be cleared; the others must be resumed or abandoned.
    fun clearFailedRestore(): Result<Unit> = runCatching {
        val entry = journal.read() ?: return@runCatching
        require(entry.canCancelSafely || entry.canCleanFailed) {
            "Mutating restore recovery requires resume or explicit abandon"
        }
        // Deletes the staged backup first, then the journal, then the staged media.
        // deleteRecordedStagedBackup ignores paths outside the staging directory.
        deleteRecordedStagedBackup(entry)
        journal.clear()
        mediaPackager.clearStagedMedia()
    }

    // Only deletes the staged backup, the journal and the staged media; no database rows or
    // preferences are changed here.
    fun abandonMutatingRestore(): Result<Unit> = runCatching {
        val entry = journal.read() ?: return@runCatching
        require(entry.failedAfterMutation) { "Only failed mutating restores can be abandoned" }
        deleteRecordedStagedBackup(entry)
        journal.clear()
        mediaPackager.clearStagedMedia()
    }

    // Tables whose rows refer to messages, conversations, contacts or conflicts by id are emptied
    // before those tables. The outbox and call sessions are also emptied, although
    // applyDatabasePayload writes nothing back into them.
    internal suspend fun clearRestorableTables() {
        app.database.deliveryReceiptDao().deleteAll()
        app.database.pendingIdentityMessageDao().deleteAll()
        app.database.identityConflictDao().deleteAll()
        app.database.outboxDao().deleteAll()
        app.database.callSessionDao().deleteAll()
        app.database.callDao().deleteAll()
        app.database.messageDao().deleteAllMessages()
        app.database.conversationDao().deleteAllConversations()
        app.database.contactDao().deleteAll()
    }

    // Inserts every restorable table from the payload and returns how many contacts,
    // conversations, messages and calls were written. Missing arrays count as empty. An entry that
    // lacks a required field throws a JSONException, which the caller's transaction turns into a
    // full rollback.
    internal suspend fun applyDatabasePayload(
        json: JSONObject,
        restoredMediaPaths: Map<String, String>
    ): RestoreResult {
        var contacts = 0
        var conversations = 0
        var messages = 0
        var calls = 0

        // Contacts go first, then conversations, messages and calls, and after them receipts,
        // conflicts and pending identity messages.
        val contactsArray = json.optJSONArray("contacts") ?: JSONArray()
        for (i in 0 until contactsArray.length()) {
            val jsonObj = contactsArray.getJSONObject(i)
            // optString returns an empty string for absent keys, and ifEmpty maps that to null
            // here and in the tables below. updatedAt falls back to createdAt and then to the
            // current time. lastKnownPublicKey is decoded only when present.
            app.database.contactDao().insert(
                ContactEntity(
                    id = jsonObj.getString("id"),
                    displayName = jsonObj.optString("displayName").ifEmpty { null },
                    phoneNumber = jsonObj.optString("phoneNumber").ifEmpty { null },
                    publicKey = Base64.decode(jsonObj.getString("publicKey"), Base64.NO_WRAP),
                    verificationStatus = jsonObj.optInt("verificationStatus", 0),
                    avatarBlobId = jsonObj.optString("avatarBlobId").ifEmpty { null },
                    avatarDownloadToken = jsonObj.optString("avatarDownloadToken").ifEmpty { null },
                    relayId = jsonObj.optString("relayId").ifEmpty { null },
                    isBlocked = jsonObj.optBoolean("isBlocked", false),
                    isVerified = jsonObj.optBoolean("isVerified", false),
                    lastKnownPublicKey = jsonObj.optString("lastKnownPublicKey").ifEmpty { null }?.let {
                        Base64.decode(it, Base64.NO_WRAP)
                    },
                    createdAt = jsonObj.optLong("createdAt", System.currentTimeMillis()),
                    updatedAt = jsonObj.optLong("updatedAt", jsonObj.optLong("createdAt", System.currentTimeMillis()))
                )
            )
            contacts++
        }

        val conversationsArray = json.optJSONArray("conversations") ?: JSONArray()
        for (i in 0 until conversationsArray.length()) {
            val jsonObj = conversationsArray.getJSONObject(i)
            // Session bytes are decoded only when present; an empty string stores null.
            val sessionDataBase64 = jsonObj.optString("sessionData", "")
            // The has checks keep an absent lastMessageTime null instead of 0. Counters default to
            // 0 and times to the current time.
            app.database.conversationDao().insert(
                ConversationEntity(
                    id = jsonObj.getString("id"),
                    contactId = jsonObj.optString("contactId").ifEmpty { null },
                    isGroup = jsonObj.optBoolean("isGroup", false),
                    groupName = jsonObj.optString("groupName").ifEmpty { null },
                    sessionId = jsonObj.optString("sessionId").ifEmpty { null },
                    sessionData = if (sessionDataBase64.isNotEmpty()) {
                        Base64.decode(sessionDataBase64, Base64.NO_WRAP)
                    } else null,
                    mailboxAddress = jsonObj.optString("mailboxAddress").ifEmpty { null },
                    lastMessageId = jsonObj.optString("lastMessageId").ifEmpty { null },
                    lastMessageText = jsonObj.optString("lastMessageText").ifEmpty { null },
                    lastMessageTime = if (jsonObj.has("lastMessageTime")) jsonObj.getLong("lastMessageTime") else null,
                    unreadCount = jsonObj.optInt("unreadCount", 0),
                    isSavedMessages = jsonObj.optBoolean("isSavedMessages", false),
                    localSeqNum = jsonObj.optLong("localSeqNum", 0),
                    remoteSeqNum = jsonObj.optLong("remoteSeqNum", 0),
                    createdAt = jsonObj.optLong("createdAt", System.currentTimeMillis()),
                    updatedAt = jsonObj.optLong("updatedAt", System.currentTimeMillis())
                )
            )
            conversations++
        }

        val messagesArray = json.optJSONArray("messages") ?: JSONArray()
        val messageBatch = mutableListOf<MessageEntity>()
        for (i in 0 until messagesArray.length()) {
            val jsonObj = messagesArray.getJSONObject(i)
            val messageId = jsonObj.getString("id")
            // A local path exists only for messages whose media restoreEmbeddedMedia returned,
            // keyed by message id.
            val localMediaPath = restoredMediaPaths[messageId]
            // mediaRemoteUrl wins. Otherwise mediaUrl is used only if it is not a local reference.
            // For example, mediaUrl "file:x.jpg" with no mediaRemoteUrl and no restored file gives
            // null URLs and download status 0.
            val safeRemoteMediaUrl = jsonObj.optString("mediaRemoteUrl").ifEmpty { null }
                ?: jsonObj.optString("mediaUrl").ifEmpty { null }?.takeIf { !it.isLocalMediaReference() }
            // Missing content becomes an empty string and a missing status becomes 1. Optional
            // timestamps and media sizes stay null when their key is absent.
            messageBatch.add(
                MessageEntity(
                    id = messageId,
                    conversationId = jsonObj.getString("conversationId"),
                    senderId = jsonObj.optString("senderId").ifEmpty { null },
                    content = jsonObj.optString("content", ""),
                    contentType = jsonObj.optInt("contentType", 0),
                    status = jsonObj.optInt("status", 1),
                    timestamp = jsonObj.optLong("timestamp", System.currentTimeMillis()),
                    serverTimestamp = if (jsonObj.has("serverTimestamp")) jsonObj.getLong("serverTimestamp") else null,
                    seqNum = jsonObj.optLong("seqNum", 0),
                    readAt = if (jsonObj.has("readAt")) jsonObj.getLong("readAt") else null,
                    isEdited = jsonObj.optBoolean("isEdited", false),
                    editedAt = if (jsonObj.has("editedAt")) jsonObj.getLong("editedAt") else null,
                    isDeleted = jsonObj.optBoolean("isDeleted", false),
                    deletedAt = if (jsonObj.has("deletedAt")) jsonObj.getLong("deletedAt") else null,
                    isViewOnce = jsonObj.optBoolean("isViewOnce", false),
                    viewedAt = if (jsonObj.has("viewedAt")) jsonObj.getLong("viewedAt") else null,
                    replyToId = jsonObj.optString("replyToId").ifEmpty { null },
                    replyToContent = jsonObj.optString("replyToContent").ifEmpty { null },
                    reactions = jsonObj.optString("reactions").ifEmpty { null },
                    mediaUrl = localMediaPath ?: safeRemoteMediaUrl,
                    mediaRemoteUrl = safeRemoteMediaUrl,
                    mediaLocalPath = localMediaPath,
                    // 2: local copy restored, 1: remote URL only, 0: no media
                    mediaDownloadStatus = when {
                        localMediaPath != null -> 2
                        safeRemoteMediaUrl != null -> 1
                        else -> 0
                    },
                    mediaDownloadAttempts = jsonObj.optInt("mediaDownloadAttempts", 0),
                    mediaDownloadLastAttemptAt = if (jsonObj.has("mediaDownloadLastAttemptAt")) {
                        jsonObj.getLong("mediaDownloadLastAttemptAt")
                    } else null,
                    mediaMimeType = jsonObj.optString("mediaMimeType").ifEmpty { null },
                    mediaSize = if (jsonObj.has("mediaSize")) jsonObj.getLong("mediaSize") else null,
                    mediaWidth = if (jsonObj.has("mediaWidth")) jsonObj.getInt("mediaWidth") else null,
                    mediaHeight = if (jsonObj.has("mediaHeight")) jsonObj.getInt("mediaHeight") else null,
                    mediaDuration = if (jsonObj.has("mediaDuration")) jsonObj.getLong("mediaDuration") else null,
                    isVoiceListened = jsonObj.optBoolean("isVoiceListened", false),
                    mediaBatchId = jsonObj.optString("mediaBatchId").ifEmpty { null }
                )
            )
            // Messages are inserted in batches of 500. For example, 1,234 messages go in as 500,
            // 500 and a tail of 234 written after the loop, and the count grows by each batch
            // size.
            if (messageBatch.size >= 500) {
                app.database.messageDao().insertAll(messageBatch)
                messages += messageBatch.size
                messageBatch.clear()
            }
        }
        if (messageBatch.isNotEmpty()) {
            app.database.messageDao().insertAll(messageBatch)
            messages += messageBatch.size
        }

        val callsArray = json.optJSONArray("calls") ?: JSONArray()
        for (i in 0 until callsArray.length()) {
            val jsonObj = callsArray.getJSONObject(i)
            app.database.callDao().insert(
                CallEntity(
                    id = jsonObj.getString("id"),
                    contactId = jsonObj.getString("contactId"),
                    conversationId = jsonObj.getString("conversationId"),
                    contactName = jsonObj.optString("contactName").ifEmpty { null },
                    type = jsonObj.optInt("type", 0),
                    direction = jsonObj.optInt("direction", 0),
                    status = jsonObj.optInt("status", 0),
                    duration = jsonObj.optLong("duration", 0),
                    timestamp = jsonObj.optLong("timestamp", System.currentTimeMillis())
                )
            )
            calls++
        }

        // These three tables are restored after messages and contacts, but they are not part of
        // the returned counts.
        restoreDeliveryReceipts(json)
        restoreIdentityConflicts(json)
        restorePendingIdentityMessages(json)

        return RestoreResult(contacts, conversations, messages, calls)
    }

    // A missing array means nothing to restore. Receipts are upserted, while the other tables use
    // insert.
    private suspend fun restoreDeliveryReceipts(json: JSONObject) {
        val array = json.optJSONArray("deliveryReceipts") ?: return
        for (i in 0 until array.length()) {
            val obj = array.getJSONObject(i)
            app.database.deliveryReceiptDao().upsert(
                DeliveryReceiptEntity(
                    messageId = obj.getString("messageId"),
                    recipientId = obj.getString("recipientId"),
                    status = obj.optInt("status", 1),
                    sentAt = if (obj.has("sentAt")) obj.getLong("sentAt") else null,
                    deliveredAt = if (obj.has("deliveredAt")) obj.getLong("deliveredAt") else null,
                    readAt = if (obj.has("readAt")) obj.getLong("readAt") else null
                )
            )
        }
    }

    // Both public keys are required and Base64-decoded; display name and relay id are optional.
    private suspend fun restoreIdentityConflicts(json: JSONObject) {
        val array = json.optJSONArray("identityConflicts") ?: return
        for (i in 0 until array.length()) {
            val obj = array.getJSONObject(i)
            app.database.identityConflictDao().insert(
                IdentityConflictEntity(
                    id = obj.getString("id"),
                    phoneNumber = obj.getString("phoneNumber"),
                    existingContactId = obj.getString("existingContactId"),
                    existingPublicKey = Base64.decode(obj.getString("existingPublicKey"), Base64.NO_WRAP),
                    candidatePublicKey = Base64.decode(obj.getString("candidatePublicKey"), Base64.NO_WRAP),
                    candidateDisplayName = obj.optString("candidateDisplayName").ifEmpty { null },
                    candidateRelayId = obj.optString("candidateRelayId").ifEmpty { null },
                    status = obj.optInt("status", 0),
                    firstSeenAt = obj.optLong("firstSeenAt", System.currentTimeMillis()),
                    lastSeenAt = obj.optLong("lastSeenAt", System.currentTimeMillis())
                )
            )
        }
    }

    // Every field except receivedAt is required, and receivedAt falls back to the current time.
    private suspend fun restorePendingIdentityMessages(json: JSONObject) {
        val array = json.optJSONArray("pendingIdentityMessages") ?: return
        for (i in 0 until array.length()) {
            val obj = array.getJSONObject(i)
            app.database.pendingIdentityMessageDao().insert(
                PendingIdentityMessageEntity(
                    id = obj.getString("id"),
                    conflictId = obj.getString("conflictId"),
                    blobId = obj.getString("blobId"),
                    messageType = obj.getString("messageType"),
                    envelopeJson = obj.getString("envelopeJson"),
                    receivedAt = obj.optLong("receivedAt", System.currentTimeMillis())
                )
            )
        }
    }

    // identity is mandatory, and getJSONObject throws when it is absent. Signing keys are optional
    // and are passed as null when empty.
    private suspend fun applyIdentityAndProfile(json: JSONObject) {
        val identityObj = json.getJSONObject("identity")
        app.cryptoManager.restoreIdentity(
            privateKey = Base64.decode(identityObj.getString("privateKey"), Base64.NO_WRAP),
            publicKey = Base64.decode(identityObj.getString("publicKey"), Base64.NO_WRAP),
            signingPrivateKey = identityObj.optString("signingPrivateKey").ifEmpty { null }?.let {
                Base64.decode(it, Base64.NO_WRAP)
            },
            signingPublicKey = identityObj.optString("signingPublicKey").ifEmpty { null }?.let {
                Base64.decode(it, Base64.NO_WRAP)
            }
        )
        // Without a profile object the method returns early, so the account origin is not set
        // either.
        val profileObj = json.optJSONObject("profile") ?: return
        // Each profile preference is written only when the backup holds a non-empty value; absent
        // fields leave the current preference unchanged.
        profileObj.optString("displayName").ifEmpty { null }?.let { app.preferences.setUserDisplayName(it) }
        profileObj.optString("phoneNumber").ifEmpty { null }?.let { app.preferences.setUserPhoneNumber(it) }
        profileObj.optString("countryCode").ifEmpty { null }?.let { app.preferences.setUserCountryCode(it) }
        profileObj.optString("statusMessage").ifEmpty { null }?.let { app.preferences.setUserStatusMessage(it) }
        profileObj.optString("avatarBlobId").ifEmpty { null }?.let { app.preferences.setProfilePhotoBlobId(it) }
        profileObj.optString("avatarDownloadToken").ifEmpty { null }?.let {
            app.preferences.setProfilePhotoDownloadToken(it)
        }
        profileObj.optString("relayId").ifEmpty { null }?.let { app.preferences.setRelayId(it) }
        val envObj = profileObj.optJSONObject("environment")
        if (envObj != null) {
            // The environment needs relayUrl and name; certPin is optional.
            app.preferences.setEnvironment(
                url = envObj.getString("relayUrl"),
                name = envObj.getString("name"),
                certPin = envObj.optString("certPin").ifEmpty { null }
            )
        }
        app.preferences.setAccountOrigin(resolveRestoredAccountOrigin(profileObj))
    }

    private fun validatePayload(json: JSONObject, version: Int) {
        BackupPayloadValidator.validate(json, version)
    }

    // The check is optional: a wrapper without ciphertextSha256 passes. When it is present, it
    // must equal the Base64 SHA-256 of the decoded data bytes.
    private fun validateCiphertextHash(wrapper: JSONObject, encryptedData: ByteArray) {
        val expected = wrapper.optString("ciphertextSha256").ifEmpty { null } ?: return
        val actual = Base64.encodeToString(
            MessageDigest.getInstance("SHA-256").digest(encryptedData),
            Base64.NO_WRAP
        )
        require(actual == expected) { "Backup file failed integrity check" }
    }

    private fun sha256Base64(bytes: ByteArray): String =
        Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(bytes), Base64.NO_WRAP)

    // Copies the backup into the staging directory under a name derived from the payload hash,
    // overwriting any older copy with that name. When the source already is that staged file, as
    // on resume, it is returned without copying.
    private fun ensureDurableRestoreFile(sourceFile: File, payloadSha256: String): File {
        val target = stagedBackupFile(payloadSha256)
        if (sourceFile.canonicalPath == target.canonicalPath) return target
        target.parentFile?.mkdirs()
        sourceFile.copyTo(target, overwrite = true)
        return target
    }

    private fun stagedBackupFile(payloadSha256: String): File {
        // Base64 can contain +, / and =. Every character other than letters, digits, _ and -
        // becomes _, so "ab+/c=" becomes "ab__c_".
        val safeHash = payloadSha256.replace(Regex("[^A-Za-z0-9_-]"), "_")
        return File(restoreStagingDir, "restore_$safeHash.xbk")
    }

    // Deletes only a file whose canonical path lies inside the staging directory, so a path
    // pointing at the user's original backup is never removed. The separator suffix keeps a
    // sibling such as restore_staging2 from matching, and a failure to resolve paths counts as
    // outside.
    private fun deleteRecordedStagedBackup(entry: RestoreJournalEntry?) {
        val path = entry?.backupFilePath ?: return
        val staged = File(path)
        val staging = restoreStagingDir
        val inStagingDir = runCatching {
            staged.canonicalPath.startsWith(staging.canonicalPath + File.separator)
        }.getOrDefault(false)
        if (inStagingDir && staged.exists()) staged.delete()
    }

    // A recognised accountOrigin is kept. Otherwise a non-blank phone number gives "phone", then
    // an environment object gives "environment", and anything else gives "restore". For example,
    // an unknown origin with phoneNumber set yields "phone".
    private fun resolveRestoredAccountOrigin(profileObj: JSONObject): String {
        return when (profileObj.optString("accountOrigin")) {
            "environment", "phone", "restore" -> profileObj.optString("accountOrigin")
            else -> when {
                profileObj.optString("phoneNumber").isNotBlank() -> "phone"
                profileObj.optJSONObject("environment") != null -> "environment"
                else -> "restore"
            }
        }
    }

    companion object { private const val RESTORE_STAGING_DIR = "restore_staging" }
}
