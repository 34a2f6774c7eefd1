package com.miravo.xentrop.service.backup

import androidx.room.withTransaction
import com.miravo.xentrop.BuildConfig
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.data.entity.CallEntity
import com.miravo.xentrop.data.entity.ContactEntity
import com.miravo.xentrop.data.entity.ConversationEntity
import com.miravo.xentrop.data.entity.DeliveryReceiptEntity
import com.miravo.xentrop.data.entity.IdentityConflictEntity
import com.miravo.xentrop.data.entity.MessageEntity
import com.miravo.xentrop.data.entity.PendingIdentityMessageEntity
import com.miravo.xentrop.data.preferences.AppPreferences
import kotlinx.coroutines.flow.first

/**
 * Each helper suspends until its preference flow emits once, then returns that first value instead
 * of collecting further.
 */
private suspend fun AppPreferences.userPhoneNumberValue(): String = this.userPhoneNumber.first()

private suspend fun AppPreferences.userCountryCodeValue(): String = this.userCountryCode.first()

private suspend fun AppPreferences.userStatusMessageValue(): String = this.userStatusMessage.first()

private suspend fun AppPreferences.profilePhotoBlobIdValue(): String = this.profilePhotoBlobId.first()

private suspend fun AppPreferences.profilePhotoDownloadTokenValue(): String = this.profilePhotoDownloadToken.first()

class BackupSnapshotReader(private val app: XentropApp) {
    private val mediaPackager = BackupMediaPackager(app)

    suspend fun read(options: BackupExportOptions): BackupSnapshot? {
        // Taken once so the scope cutoff and the stored creation time use the same instant.
        val createdAt = System.currentTimeMillis()
        // With no identity key pair there is nothing to restore into, so no snapshot is made and
        // nothing is read from the database.
        val keyPair = app.cryptoManager.getIdentityKeyPairData() ?: return null
        val environment = app.preferences.getEnvironmentConfig()
        val cutoff = options.scope.cutoffMillis(createdAt)

        // The environment is stored only when it is not the default; a null value stands for the
        // default.
        val profile = BackupProfileSnapshot(
            displayName = app.preferences.getUserDisplayName(),
            phoneNumber = app.preferences.userPhoneNumberValue(),
            countryCode = app.preferences.userCountryCodeValue(),
            statusMessage = app.preferences.userStatusMessageValue(),
            accountOrigin = app.preferences.getAccountOrigin(),
            avatarBlobId = app.preferences.profilePhotoBlobIdValue(),
            avatarDownloadToken = app.preferences.profilePhotoDownloadTokenValue(),
            relayId = app.preferences.getRelayId(),
            environment = environment.takeUnless { it.isDefault }?.let {
                BackupEnvironmentSnapshot(
                    relayUrl = it.relayUrl,
                    name = it.name,
                    certPin = it.certPin
                )
            }
        )
        // Private keys are included as well as public ones.
        val identity = BackupIdentitySnapshot(
            publicKey = keyPair.publicKey,
            privateKey = keyPair.privateKey,
            signingPublicKey = keyPair.signingPublicKey,
            signingPrivateKey = keyPair.signingPrivateKey
        )

        // One transaction so every table is read at the same point in time and receipts match the
        // messages kept; the media manifest is built inside it from the already filtered messages.
        val databaseSnapshot = app.database.withTransaction {
            val conversations = app.database.conversationDao().getAllConversationsSync()
            val allMessages = conversations.flatMap { app.database.messageDao().getMessagesSnapshot(it.id) }
            // A null cutoff keeps every message; otherwise the bound is inclusive, so a message
            // stamped exactly at the cutoff is kept.
            val messages = allMessages.filter { cutoff == null || it.timestamp >= cutoff }
            val mediaManifest = mediaPackager.buildManifest(messages, options)
            val calls = app.database.callDao().getAllCallsSnapshot().filter { cutoff == null || it.timestamp >= cutoff }
            // Contacts, conversations, identity conflicts and pending identity messages ignore the
            // cutoff and are always copied whole.
            val contacts = app.database.contactDao().getAllContactsList()
            DatabaseSnapshot(
                contacts = contacts,
                conversations = conversations,
                messages = messages,
                calls = calls,
                // Keep only receipts for messages included in the backup
                deliveryReceipts = app.database.deliveryReceiptDao().getAllSnapshot()
                    .filter { receipt -> messages.any { it.id == receipt.messageId } },
                identityConflicts = app.database.identityConflictDao().getAllSnapshot(),
                pendingIdentityMessages = app.database.pendingIdentityMessageDao().getAllSnapshot(),
                mediaManifest = mediaManifest
            )
        }

        return BackupSnapshot(
            version = 4,
            createdAt = createdAt,
            appVersion = BuildConfig.VERSION_NAME,
            options = options,
            identity = identity,
            profile = profile,
            contacts = databaseSnapshot.contacts,
            conversations = databaseSnapshot.conversations,
            messages = databaseSnapshot.messages,
            calls = databaseSnapshot.calls,
            deliveryReceipts = databaseSnapshot.deliveryReceipts,
            identityConflicts = databaseSnapshot.identityConflicts,
            pendingIdentityMessages = databaseSnapshot.pendingIdentityMessages,
            mediaManifest = databaseSnapshot.mediaManifest
        )
    }

    private data class DatabaseSnapshot(
        val contacts: List<ContactEntity>,
        val conversations: List<ConversationEntity>,
        val messages: List<MessageEntity>,
        val calls: List<CallEntity>,
        val deliveryReceipts: List<DeliveryReceiptEntity>,
        val identityConflicts: List<IdentityConflictEntity>,
        val pendingIdentityMessages: List<PendingIdentityMessageEntity>,
        val mediaManifest: BackupMediaManifest
    )
}
