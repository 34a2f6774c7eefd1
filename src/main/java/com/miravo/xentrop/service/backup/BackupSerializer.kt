/*
 * Turns a BackupSnapshot into one JSON document and returns it as UTF-8 bytes. serialize builds
 * the root object and hands each entity list to a private per-type method that returns a
 * JSONObject. The media mode in the manifest decides the options passed to every message, and
 * mediaUrlForBackup and mediaStatusForBackup use those options to drop or reset device-local media
 * data. Optional values go through putNullable, so an absent value leaves its key out instead of
 * writing a JSON null. Byte arrays go through b64, and no state is kept between calls.
 */
package com.miravo.xentrop.service.backup

import com.miravo.xentrop.data.entity.CallEntity
import com.miravo.xentrop.data.entity.ContactEntity
import com.miravo.xentrop.data.entity.ConversationEntity
import com.miravo.xentrop.data.entity.DeliveryReceiptEntity
import com.miravo.xentrop.data.entity.IdentityConflictEntity
import com.miravo.xentrop.data.entity.MessageEntity
import com.miravo.xentrop.data.entity.PendingIdentityMessageEntity

import java.util.Base64

import org.json.JSONArray
import org.json.JSONObject

class BackupSerializer {

    fun serialize(snapshot: BackupSnapshot): ByteArray {
        // The manifest's mode, not the caller's options, is the source of truth for media handling
        // in everything below.
        val resolvedMediaMode = snapshot.mediaManifest.mode
        // The caller's options are kept only when the manifest is in LocalMedia mode. In any other
        // mode includeLocalMedia is forced to false, so a request for local media with a manifest
        // in another mode still strips local paths.
        val effectiveOptions = if (resolvedMediaMode == BackupMediaMode.LocalMedia) {
            snapshot.options
        } else {
            snapshot.options.copy(includeLocalMedia = false)
        }
        // timestamp and createdAt carry the same value, as do app_version and appVersion.
        // includeLocalMedia comes from the resolved mode, and partial is true for every scope
        // except AllTime.
        val root = JSONObject()
            .put("version", snapshot.version)
            .put("timestamp", snapshot.createdAt)
            .put("createdAt", snapshot.createdAt)
            .put("app_version", snapshot.appVersion)
            .put("appVersion", snapshot.appVersion)
            .put("scope", snapshot.options.scope.wireName)
            .put("source", snapshot.options.source.wireName)
            .put("mediaMode", resolvedMediaMode.wireName)
            .put("includeLocalMedia", resolvedMediaMode == BackupMediaMode.LocalMedia)
            .put("partial", snapshot.options.scope != BackupScope.AllTime)
            .put("identity", serializeIdentity(snapshot.identity))
            .put("profile", serializeProfile(snapshot.profile))
            .put(
                "contacts",
                JSONArray().apply { snapshot.contacts.forEach { put(serializeContact(it)) } },
            )
            .put(
                "conversations",
                JSONArray().apply { snapshot.conversations.forEach { put(serializeConversation(it)) } },
            )
            .put(
                "messages",
                JSONArray().apply { snapshot.messages.forEach { put(serializeMessage(it, effectiveOptions)) } },
            )
            .put(
                "calls",
                JSONArray().apply { snapshot.calls.forEach { put(serializeCall(it)) } },
            )
            .put(
                "deliveryReceipts",
                JSONArray().apply {
                    // Each array keeps the snapshot's list order, and an empty list still writes
                    // its key with an empty array.
                    snapshot.deliveryReceipts.forEach { put(serializeDeliveryReceipt(it)) }
                },
            )
            .put(
                "identityConflicts",
                JSONArray().apply {
                    // Each conflict's two public keys become Base64 strings inside
                    // serializeIdentityConflict.
                    snapshot.identityConflicts.forEach { put(serializeIdentityConflict(it)) }
                },
            )
            .put(
                "pendingIdentityMessages",
                JSONArray().apply {
                    // Pending messages keep their envelope as a raw string field, not as a nested
                    // object.
                    snapshot.pendingIdentityMessages.forEach { put(serializePendingIdentityMessage(it)) }
                },
            )
            .put(
                "media",
                JSONObject()
                    .put("mode", resolvedMediaMode.wireName)
                    .put("files", JSONArray().apply {
                        // Only files already embedded in the manifest are listed here; their data
                        // is taken as already Base64-encoded.
                        snapshot.mediaManifest.embeddedFiles.forEach { put(serializeMediaFile(it)) }
                    })
                    .put("previews", JSONArray().apply {
                        // Previews are written whatever the mode, so the media block can list
                        // previews even when files is empty.
                        snapshot.mediaManifest.previews.forEach { put(serializeMediaPreview(it)) }
                    })
                    .put("skipped", snapshot.mediaManifest.skipped),
            )

        // toString gives compact JSON with no indentation, and the explicit UTF-8 charset keeps
        // the byte output the same on every platform default.
        return root.toString().toByteArray(Charsets.UTF_8)
    }

    /**
     * All four keys, private halves included, are written as Base64 text into the returned bytes;
     * this class applies no encryption to them.
     */
    private fun serializeIdentity(identity: BackupIdentitySnapshot): JSONObject {
        return JSONObject()
            .put("publicKey", b64(identity.publicKey))
            .put("privateKey", b64(identity.privateKey))
            .put("signingPublicKey", b64(identity.signingPublicKey))
            .put("signingPrivateKey", b64(identity.signingPrivateKey))
    }

    /**
     * countryCode, statusMessage and accountOrigin are always written, while the other profile
     * fields are left out when null.
     */
    private fun serializeProfile(profile: BackupProfileSnapshot): JSONObject {
        return JSONObject()
            .putNullable("displayName", profile.displayName)
            .putNullable("phoneNumber", profile.phoneNumber)
            .put("countryCode", profile.countryCode)
            .put("statusMessage", profile.statusMessage)
            .put("accountOrigin", profile.accountOrigin)
            .putNullable("avatarBlobId", profile.avatarBlobId)
            .putNullable("avatarDownloadToken", profile.avatarDownloadToken)
            .putNullable("relayId", profile.relayId)
            .apply {
                // The environment object is added only when the profile has one, and inside it
                // certPin is left out when null.
                profile.environment?.let {
                    put(
                        "environment",
                        JSONObject()
                            .put("relayUrl", it.relayUrl)
                            .put("name", it.name)
                            .putNullable("certPin", it.certPin),
                    )
                }
            }
    }

    /**
     * lastKnownPublicKey is Base64-encoded only when present, while publicKey is always encoded.
     */
    private fun serializeContact(contact: ContactEntity): JSONObject {
        return JSONObject()
            .put("id", contact.id)
            .putNullable("displayName", contact.displayName)
            .putNullable("phoneNumber", contact.phoneNumber)
            .put("publicKey", b64(contact.publicKey))
            .put("verificationStatus", contact.verificationStatus)
            .putNullable("avatarBlobId", contact.avatarBlobId)
            .putNullable("avatarDownloadToken", contact.avatarDownloadToken)
            .putNullable("relayId", contact.relayId)
            .put("isBlocked", contact.isBlocked)
            .put("isVerified", contact.isVerified)
            .putNullable("lastKnownPublicKey", contact.lastKnownPublicKey?.let(::b64))
            .put("createdAt", contact.createdAt)
            .put("updatedAt", contact.updatedAt)
    }

    /**
     * sessionData is binary and is Base64-encoded when present. Counters, flags and the two
     * timestamps are always written, even when zero.
     */
    private fun serializeConversation(conversation: ConversationEntity): JSONObject {
        return JSONObject()
            .put("id", conversation.id)
            .putNullable("contactId", conversation.contactId)
            .put("isGroup", conversation.isGroup)
            .putNullable("groupName", conversation.groupName)
            .putNullable("sessionId", conversation.sessionId)
            .putNullable("sessionData", conversation.sessionData?.let(::b64))
            .putNullable("mailboxAddress", conversation.mailboxAddress)
            .putNullable("lastMessageId", conversation.lastMessageId)
            .putNullable("lastMessageText", conversation.lastMessageText)
            .putNullable("lastMessageTime", conversation.lastMessageTime)
            .put("unreadCount", conversation.unreadCount)
            .put("isSavedMessages", conversation.isSavedMessages)
            .put("localSeqNum", conversation.localSeqNum)
            .put("remoteSeqNum", conversation.remoteSeqNum)
            .put("createdAt", conversation.createdAt)
            .put("updatedAt", conversation.updatedAt)
    }

    /**
     * Only mediaUrl, mediaLocalPath and mediaDownloadStatus depend on options, and every other
     * field is copied as it stands. When includeLocalMedia is false, the local path is dropped and
     * the status may be reset, so the restored message does not point at a file the backup lacks.
     */
    private fun serializeMessage(
        message: MessageEntity,
        options: BackupExportOptions,
    ): JSONObject {
        return JSONObject()
            .put("id", message.id)
            .put("conversationId", message.conversationId)
            .putNullable("senderId", message.senderId)
            .put("content", message.content)
            .put("contentType", message.contentType)
            .put("status", message.status)
            .put("timestamp", message.timestamp)
            .putNullable("serverTimestamp", message.serverTimestamp)
            .put("seqNum", message.seqNum)
            .putNullable("readAt", message.readAt)
            .put("isEdited", message.isEdited)
            .putNullable("editedAt", message.editedAt)
            .put("isDeleted", message.isDeleted)
            .putNullable("deletedAt", message.deletedAt)
            .put("isViewOnce", message.isViewOnce)
            .putNullable("viewedAt", message.viewedAt)
            .putNullable("replyToId", message.replyToId)
            .putNullable("replyToContent", message.replyToContent)
            .putNullable("reactions", message.reactions)
            .putNullable("mediaUrl", mediaUrlForBackup(message, options))
            .putNullable("mediaRemoteUrl", message.mediaRemoteUrl)
            .putNullable("mediaLocalPath", if (options.includeLocalMedia) message.mediaLocalPath else null)
            .put("mediaDownloadStatus", mediaStatusForBackup(message, options))
            .put("mediaDownloadAttempts", message.mediaDownloadAttempts)
            .putNullable("mediaDownloadLastAttemptAt", message.mediaDownloadLastAttemptAt)
            .putNullable("mediaMimeType", message.mediaMimeType)
            .putNullable("mediaSize", message.mediaSize)
            .putNullable("mediaWidth", message.mediaWidth)
            .putNullable("mediaHeight", message.mediaHeight)
            .putNullable("mediaDuration", message.mediaDuration)
            .put("isVoiceListened", message.isVoiceListened)
            .putNullable("mediaBatchId", message.mediaBatchId)
    }

    /**
     * contactName is the only optional field of a call record.
     */
    private fun serializeCall(call: CallEntity): JSONObject {
        return JSONObject()
            .put("id", call.id)
            .put("contactId", call.contactId)
            .put("conversationId", call.conversationId)
            .putNullable("contactName", call.contactName)
            .put("type", call.type)
            .put("direction", call.direction)
            .put("status", call.status)
            .put("duration", call.duration)
            .put("timestamp", call.timestamp)
    }

    /**
     * The three timestamps are optional and left out when null. The receipt is identified by
     * messageId plus recipientId, with no separate id.
     */
    private fun serializeDeliveryReceipt(receipt: DeliveryReceiptEntity): JSONObject {
        return JSONObject()
            .put("messageId", receipt.messageId)
            .put("recipientId", receipt.recipientId)
            .put("status", receipt.status)
            .putNullable("sentAt", receipt.sentAt)
            .putNullable("deliveredAt", receipt.deliveredAt)
            .putNullable("readAt", receipt.readAt)
    }

    /**
     * Both key fields are byte arrays that b64 turns into strings, and candidateDisplayName and
     * candidateRelayId are dropped when null.
     */
    private fun serializeIdentityConflict(conflict: IdentityConflictEntity): JSONObject {
        return JSONObject()
            .put("id", conflict.id)
            .put("phoneNumber", conflict.phoneNumber)
            .put("existingContactId", conflict.existingContactId)
            .put("existingPublicKey", b64(conflict.existingPublicKey))
            .put("candidatePublicKey", b64(conflict.candidatePublicKey))
            .putNullable("candidateDisplayName", conflict.candidateDisplayName)
            .putNullable("candidateRelayId", conflict.candidateRelayId)
            .put("status", conflict.status)
            .put("firstSeenAt", conflict.firstSeenAt)
            .put("lastSeenAt", conflict.lastSeenAt)
    }

    /**
     * envelopeJson is passed to put as a String, so its JSON ends up escaped inside a string value
     * rather than as a nested object.
     */
    private fun serializePendingIdentityMessage(message: PendingIdentityMessageEntity): JSONObject {
        return JSONObject()
            .put("id", message.id)
            .put("conflictId", message.conflictId)
            .put("blobId", message.blobId)
            .put("messageType", message.messageType)
            .put("envelopeJson", message.envelopeJson)
            .put("receivedAt", message.receivedAt)
    }

    /**
     * dataBase64 is already encoded and goes in unchanged under data, next to its size and sha256
     * for checking.
     */
    private fun serializeMediaFile(file: BackupMediaFile): JSONObject {
        return JSONObject()
            .put("messageId", file.messageId)
            .put("fileName", file.fileName)
            .put("sizeBytes", file.sizeBytes)
            .put("sha256", file.sha256)
            .put("data", file.dataBase64)
    }

    /**
     * Same layout as a media file plus mimeType and optional width and height.
     */
    private fun serializeMediaPreview(preview: BackupMediaPreview): JSONObject {
        return JSONObject()
            .put("messageId", preview.messageId)
            .put("fileName", preview.fileName)
            .put("mimeType", preview.mimeType)
            .putNullable("width", preview.width)
            .putNullable("height", preview.height)
            .put("sizeBytes", preview.sizeBytes)
            .put("sha256", preview.sha256)
            .put("data", preview.dataBase64)
    }

    private fun mediaUrlForBackup(message: MessageEntity, options: BackupExportOptions): String? {
        if (options.includeLocalMedia) return message.mediaUrl
        val url = message.mediaUrl ?: return null
        return if (
            url.startsWith("/") ||
            url.startsWith("file:") ||
            url.startsWith("content://")
        ) null else url
    }

    /**
     * Keeps the stored status unless local media is excluded and the message had a local path. For
     * example, includeLocalMedia false, mediaLocalPath "x" and status 2 give 0, while the same
     * message with a null mediaLocalPath keeps 2.
     */
    private fun mediaStatusForBackup(
        message: MessageEntity,
        options: BackupExportOptions,
    ): Int {
        return if (!options.includeLocalMedia && message.mediaLocalPath != null) {
            0
        } else {
            message.mediaDownloadStatus
        }
    }

    /**
     * Standard Base64 alphabet with padding, not the URL-safe variant, so readers must decode with
     * the matching decoder.
     */
    private fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    /**
     * A null value leaves the key absent altogether instead of storing JSONObject.NULL. Returning
     * this keeps the builder chains above unbroken.
     */
    private fun JSONObject.putNullable(name: String, value: Any?): JSONObject {
        if (value != null) put(name, value)
        return this
    }
}
