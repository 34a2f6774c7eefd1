/*
 * Moves a user's identity and data from an old device to a new one through a relay mailbox. The
 * new device calls createTransferRequest to make a one-time keypair and mailbox, then
 * waitForTransfer polls that mailbox, then restoreFromCapsule applies the result, and
 * completeReceivedTransfer removes the relay blob and the stored private key. The old device calls
 * sendTransfer, which builds a capsule holding identity keys, contact sessions and an encrypted
 * full backup, encrypts it to the new device's public key and stores it in the mailbox. The
 * transfer private key is shared between calls only through encrypted shared preferences.
 */
package com.miravo.xentrop.service

import android.content.SharedPreferences
import android.util.Base64
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.crypto.EncryptedCapsule
import com.miravo.xentrop.crypto.IdentityCapsule
import com.miravo.xentrop.crypto.SessionData
import com.miravo.xentrop.crypto.TransferRequest
import com.miravo.xentrop.data.entity.ContactEntity
import com.miravo.xentrop.service.backup.BackupExportOptions
import com.miravo.xentrop.service.backup.BackupScope
import com.miravo.xentrop.service.backup.RestoreMode
import com.miravo.xentrop.service.messaging.deleteConsumedRelayBlob
import java.io.File
import java.security.SecureRandom
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import uniffi.xentrop.FfiKeyPair
import uniffi.xentrop.privateKeyByteArray
import uniffi.xentrop.publicKeyByteArray

/**
 * Handles device transfer operations.
 *
 * The transfer sends an EncryptedCapsule through the relay.
 */
class TransferService(private val app: XentropApp) {

    /**
     * Each getter reads through app on every access rather than caching, so the service always
     * uses the app's current instances.
     */
    private val cryptoManager get() = app.cryptoManager
    private val messagingService get() = app.messagingService
    private val relayClient get() = app.relayClient
    private val preferences get() = app.preferences
    private val database get() = app.database

    companion object {
        private const val TAG = "TransferService"
        /**
         * At 2000 ms between polls and a 300000 ms timeout, waitForTransfer fetches the mailbox at
         * most about 150 times.
         */
        private const val POLL_INTERVAL_MS = 2000L
        private const val TRANSFER_TIMEOUT_MS = 5 * 60 * 1000L // 5 minutes
    }

    /**
     * blobId is kept with the capsule so the caller can later pass it to completeReceivedTransfer,
     * which deletes exactly that blob from the mailbox.
     */
    data class ReceivedTransferCapsule(
        val capsule: IdentityCapsule,
        val blobId: String
    )

    /**
     * New device: generate a keypair for receiving the transfer.
     * Creates a "transfer request" containing the new device's public key and a unique mailbox code.
     */
    suspend fun createTransferRequest(): TransferRequest = withContext(Dispatchers.IO) {
        // Generate a temporary keypair for receiving the transfer
        val keyPair = FfiKeyPair.generate()
        /**
         * The public key goes into the request for the old device, and the private key is
         * persisted because waitForTransfer reads it back from storage rather than from this
         * keypair.
         */
        val publicKey = keyPair.publicKeyByteArray()
        val privateKey = keyPair.privateKeyByteArray()

        // Store private key
        storeTransferPrivateKey(privateKey)

        // Generate a mailbox code from a UUID
        val uuid = UUID.randomUUID().toString()
        /**
         * A random UUID has 32 hex digits once its hyphens are removed, and the first 16 are kept,
         * so the mailbox looks like transfer_ followed by 16 hex characters.
         */
        val mailboxCode = uuid.replace("-", "").take(16)
        val transferMailbox = "transfer_$mailboxCode"

        TransferRequest(
            newDevicePublicKey = publicKey,
            transferMailbox = transferMailbox,
            expiresAt = System.currentTimeMillis() + TRANSFER_TIMEOUT_MS
        ).also {
            // Transfer request created successfully
            Log.i(TAG, "Transfer request created, mailbox: $transferMailbox")
        }
    }

    /**
     * New device: wait for the old device to send the transfer capsule.
     * Polls the transfer mailbox on the relay.
     */
    suspend fun waitForTransfer(request: TransferRequest): Result<ReceivedTransferCapsule> =
        withContext(Dispatchers.IO) {
            val startTime = System.currentTimeMillis()
            // If no key was stored, or it was cleared by an earlier timeout or completion, waiting
            // fails at once without contacting the relay.
            val privateKey = getTransferPrivateKey()
                ?: return@withContext Result.failure(Exception("Transfer private key not found"))

            Log.i(TAG, "Waiting for transfer on mailbox: ${request.transferMailbox}")

            // The deadline is measured from this call's start, not from request.expiresAt.
            while (System.currentTimeMillis() - startTime < TRANSFER_TIMEOUT_MS) {
                try {
                    val result = relayClient.fetchBlobs(request.transferMailbox)

                    val blobs = result.getOrNull()
                    // A failed fetch gives null from getOrNull and is handled like an empty
                    // mailbox, so relay errors only cause another wait and retry.
                    if (blobs.isNullOrEmpty()) {
                        delay(POLL_INTERVAL_MS)
                        // This continue skips the delay at the end of the loop, so each pass waits
                        // exactly once.
                        continue
                    }

                    Log.i(TAG, "Received ${blobs.size} blobs from transfer mailbox")

                    // Blobs are tried in the order returned, and the first one that parses and
                    // decrypts with the private key wins; others are skipped.
                    for (blob in blobs) {
                        try {
                            // Deserialize the encrypted capsule
                            val encryptedCapsule = EncryptedCapsule.fromBytes(blob.data)

                            // Decrypt it
                            val capsule = EncryptedCapsule.decrypt(encryptedCapsule, privateKey)

                            // Success
                            Log.i(TAG, "Successfully decrypted identity capsule!")

                            // The private key is not cleared on success; it stays stored until
                            // completeReceivedTransfer runs.
                            return@withContext Result.success(
                                ReceivedTransferCapsule(
                                    capsule = capsule,
                                    blobId = blob.id
                                )
                            )
                        } catch (e: Exception) {
                            Log.w(TAG, "Failed to decrypt blob: ${e.message}")
                            // A blob that fails to parse or decrypt is ignored, and the same blob
                            // may be fetched and retried on the next poll since nothing deletes it
                            // here.
                            continue
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error polling transfer mailbox: ${e.message}")
                }

                delay(POLL_INTERVAL_MS)
            }

            // Transfer timed out
            clearTransferPrivateKey()
            // Only the timeout path clears the key here, so a later waitForTransfer with the same
            // request fails with "Transfer private key not found".
            Result.failure(Exception("Transfer timed out"))
        }

    suspend fun completeReceivedTransfer(request: TransferRequest, blobId: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                // If deleting the relay blob throws, runCatching stops before clearing the private
                // key, and the failure is logged and returned.
                app.deleteConsumedRelayBlob(request.transferMailbox, blobId)
                clearTransferPrivateKey()
            }.onFailure { e ->
                Log.w(TAG, "Transfer cleanup failed after restore: ${e.message}")
            }
        }

    /**
     * Restore identity from a decrypted capsule.
     */
    suspend fun restoreFromCapsule(capsule: IdentityCapsule): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            Log.i(TAG, "Restoring identity from capsule...")
            val transferBackupPayload = capsule.transferBackupPayload
            val transferBackupPassphrase = capsule.transferBackupPassphrase
            // A capsule carrying a backup payload and a non-blank passphrase is restored entirely
            // from that backup, and none of the steps below run; otherwise the individual capsule
            // fields are applied.
            if (transferBackupPayload != null && !transferBackupPassphrase.isNullOrBlank()) {
                return@withContext restoreFromTransferBackup(transferBackupPayload, transferBackupPassphrase)
            }

            // 1. Restore identity keys
            cryptoManager.restoreIdentity(
                privateKey = capsule.identityPrivateKey,
                publicKey = capsule.identityPublicKey,
                signingPrivateKey = capsule.signingPrivateKey.takeIf { it.isNotEmpty() },
                signingPublicKey = capsule.signingPublicKey.takeIf { it.isNotEmpty() }
            )

            // 2. Restore user preferences
            preferences.setUserDisplayName(capsule.displayName)
            // Optional profile fields are written only when present, so null leaves any existing
            // stored value unchanged.
            capsule.phoneNumber?.let { preferences.setUserPhoneNumber(it) }
            capsule.countryCode?.let { preferences.setUserCountryCode(it) }
            capsule.statusMessage?.let { preferences.setUserStatusMessage(it) }
            capsule.profilePhotoUri?.let { preferences.setUserProfilePhotoUri(it) }

            // 3. Generate a new Relay ID (not transferred)
            val newRelayId = generateRelayId()
            // The relay ID is freshly generated on this path, so the new device does not reuse the
            // old one's.
            preferences.setRelayId(newRelayId)

            // 4. Restore contacts from sessions
            for (session in capsule.sessions) {
                try {
                    // Each session becomes a contact built only from the session's contact id,
                    // name and public key; the session state bytes are not used.
                    val contact = ContactEntity(
                        session.contactId,
                        session.contactName,
                        null,
                        session.contactPublicKey,
                        0,
                        createdAt = System.currentTimeMillis(),
                        updatedAt = System.currentTimeMillis()
                    )
                    // A failed insert for one contact is logged and skipped, so the restore still
                    // succeeds with the remaining contacts.
                    database.contactDao().insertContact(contact)

                    Log.d(TAG, "Restored contact: ${session.contactId}")
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to restore session ${session.sessionId}: ${e.message}")
                }
            }

            // 5. Mark onboarding as complete
            preferences.setOnboardingComplete(true)

            // 6. Initialize messaging service
            messagingService.initialize()

            Log.i(TAG, "Identity restored successfully! ${capsule.sessions.size} sessions restored.")
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to restore from capsule: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Old device: package the identity capsule for transfer.
     */
    suspend fun createIdentityCapsule(): IdentityCapsule? = withContext(Dispatchers.IO) {
        try {
            // With no identity keys on this device there is nothing to transfer, so null is
            // returned and sendTransfer reports a capsule creation failure.
            val identityKeys = cryptoManager.getIdentityKeyPairData() ?: return@withContext null
            val displayName = preferences.getUserDisplayName().first() ?: "Unknown"

            // Include all contacts via sessions
            val sessions = mutableListOf<SessionData>()
            // One SessionData is built per stored contact, with empty session state and
            // isInitiator set to true for every entry.
            val contacts = database.contactDao().getAllContactsList()

            for (contact in contacts) {
                // Create a session entry with the contact's public key
                sessions.add(SessionData(
                    sessionId = "session_${contact.id}",
                    contactId = contact.id,
                    contactPublicKey = contact.publicKey,
                    sessionState = byteArrayOf(), // Ratchet state is not included
                    contactName = contact.displayName,
                    isInitiator = true
                ))
            }

            // A failed backup export throws out of createTransferBackupPayload and is caught
            // below, so the whole capsule becomes null.
            val transferBackupPayload = createTransferBackupPayload()

            val capsule = IdentityCapsule(
                identityKeys.privateKey,
                identityKeys.publicKey,
                identityKeys.signingPrivateKey,
                identityKeys.signingPublicKey,
                displayName,
                null,
                null,
                null,
                null,
                sessions,
                null,
                transferBackupPayload.payload,
                transferBackupPayload.passphrase
            )

            capsule
        } catch (e: Exception) {
            Log.e(TAG, "Failed to create identity capsule: ${e.message}")
            null
        }
    }

    suspend fun sendTransfer(transferRequest: TransferRequest): Result<Unit> =
        withContext(Dispatchers.IO) {
            try {
                // Check if transfer request is still valid
                if (System.currentTimeMillis() > transferRequest.expiresAt) {
                    return@withContext Result.failure(Exception("Transfer request expired"))
                }

                // Create and encrypt the capsule
                val capsule = createIdentityCapsule()
                    ?: return@withContext Result.failure(Exception("Failed to create identity capsule"))

                // Only the holder of the new device's private key, which stays on that device, can
                // decrypt this capsule.
                val encryptedCapsule = capsule.encryptForTransfer(transferRequest.newDevicePublicKey)

                // Upload through the relay
                val result = relayClient.storeBlob(
                    recipientAnonId = transferRequest.transferMailbox,
                    encryptedData = encryptedCapsule.toBytes()
                )

                if (result.isSuccess) {
                    Log.i(TAG, "Transfer sent successfully to mailbox: ${transferRequest.transferMailbox}")
                    Result.success(Unit)
                } else {
                    Result.failure(Exception("Failed to send transfer: ${result.exceptionOrNull()?.message}"))
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to send transfer: ${e.message}")
                Result.failure(e)
            }
        }

    // --- Encrypted storage for transfer private keys ---

    private fun getSecurePrefs(): SharedPreferences = EncryptedSharedPreferences.create(
        app, "transfer_secure",
        MasterKey.Builder(app)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    private fun storeTransferPrivateKey(key: ByteArray) {
        // commit writes synchronously, so the key is persisted before createTransferRequest
        // returns its request.
        getSecurePrefs().edit().putString("transfer_private_key", Base64.encodeToString(key, Base64.NO_WRAP)).commit()
    }

    private fun getTransferPrivateKey(): ByteArray? {
        val encoded = getSecurePrefs().getString("transfer_private_key", null) ?: return null
        // The same NO_WRAP flag is used for decoding as for encoding in storeTransferPrivateKey.
        return Base64.decode(encoded, Base64.NO_WRAP)
    }

    private fun clearTransferPrivateKey() {
        getSecurePrefs().edit().remove("transfer_private_key").commit()
    }

    private suspend fun createTransferBackupPayload(): TransferBackupPayload {
        val passphrase = generateTransferPassphrase()
        // The backup is staged in a cache temp file because exportBackup writes to a stream; the
        // finally block deletes it on success or failure.
        val backupFile = File.createTempFile("xentrop_transfer_", ".xbk", app.cacheDir)

        try {
            val stats = backupFile.outputStream().use { output ->
                BackupService(app).exportBackup(
                    passphrase = passphrase,
                    outputStream = output,
                    options = BackupExportOptions(BackupScope.AllTime, false)
                ).getOrThrow()
            }
            Log.i(
                TAG,
                "Transfer backup packaged: ${stats.contacts} contacts, " +
                    "${stats.conversations} conversations, ${stats.messages} messages, " +
                    "${stats.calls} calls, ${stats.sizeBytes / 1024}KB"
            )
            // The file is fully read into memory before the finally block deletes it, so the whole
            // backup travels inside the capsule.
            return TransferBackupPayload(
                payload = backupFile.readBytes(),
                passphrase = passphrase
            )
        } finally {
            backupFile.delete()
        }
    }

    private suspend fun restoreFromTransferBackup(
        backupPayload: ByteArray,
        passphrase: String
    ): Result<Unit> {
        val backupFile = File.createTempFile("xentrop_transfer_restore_", ".xbk", app.cacheDir)
        return try {
            backupFile.writeBytes(backupPayload)
            // RestoreMode.ReplaceFull is requested; on failure the non-local return exits with
            // that error while finally still deletes the temp file.
            BackupService(app).importBackup(
                passphrase = passphrase,
                backupFile = backupFile,
                mode = RestoreMode.ReplaceFull
            ).getOrElse { return Result.failure(it) }

            // Onboarding is marked complete only after the import has succeeded.
            preferences.setOnboardingComplete(true)
            Log.i(TAG, "Transfer backup restored successfully.")
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to restore transfer backup: ${e.message}")
            Result.failure(e)
        } finally {
            backupFile.delete()
        }
    }

    private data class TransferBackupPayload(
        val payload: ByteArray,
        val passphrase: String
    )

    private fun generateTransferPassphrase(): String {
        val bytes = ByteArray(32)
        /**
         * 32 random bytes encode to 43 URL-safe Base64 characters plus one padding character, 44
         * in all, with no line breaks.
         */
        SecureRandom().nextBytes(bytes)
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP)
    }

    private fun generateRelayId(): String {
        val bytes = ByteArray(16)
        SecureRandom().nextBytes(bytes)
        // 16 bytes encode to 24 Base64 characters ending in two padding characters; removing every
        // non-alphanumeric character drops those and any plus or slash, so the ID has at most 22
        // characters and take(24) never shortens it.
        val encoded = Base64.encodeToString(bytes, Base64.NO_WRAP)
        return encoded.replace("[^a-zA-Z0-9]".toRegex(), "").take(24)
    }
}
