/*
 * Downloads a contact's encrypted avatar, decrypts it into a bitmap and caches it as a JPEG under
 * the app's private files directory, then records the blob ID, download token and local path on
 * the contact row. The fetch path goes from the relay (a download URL for the blob), to the
 * downloaded bytes, to decryption with the contact's public key, to the file write and then the
 * database update. Cache file names start with the contact ID, so lookup and cleanup work by that
 * prefix. The clear and refresh methods reuse the same cleanup and fetch steps.
 */
package com.miravo.xentrop.service.profile

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.miravo.xentrop.data.dao.ContactDao
import com.miravo.xentrop.data.entity.ContactEntity
import com.miravo.xentrop.network.RelayClient
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Service for fetching and caching contact avatars from S3.
 * Handles decryption and local caching of profile photos.
 */
class ContactAvatarService(
    private val context: Context,
    private val relayClient: RelayClient,
    private val photoEncryption: ProfilePhotoEncryption,
    private val contactDao: ContactDao
) {
    companion object {
        private const val TAG = "ContactAvatarService"
        private const val AVATAR_CACHE_DIR = "contact_avatars"
    }

    /**
     * Created on first access, not at construction, so building the service does no disk work.
     */
    private val cacheDir: File by lazy {
        File(context.filesDir, AVATAR_CACHE_DIR).also { it.mkdirs() }
    }

    /**
     * Fetch and cache an avatar for a contact.
     *
     * @param contact The contact entity
     * @param blobId The S3 blob ID
     * @return Result with local file path on success
     */
    suspend fun fetchAndCacheAvatar(
        contact: ContactEntity,
        blobId: String,
        downloadToken: String
    ): Result<String> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Fetching avatar for contact ${contact.id}: $blobId")

            // The cached file is reused only when the blob and token both match the contact row
            // and the file still exists on disk; a changed token alone forces a new download.
            if (
                contact.avatarBlobId == blobId &&
                contact.avatarDownloadToken == downloadToken &&
                contact.avatarUrl != null &&
                java.io.File(contact.avatarUrl).exists()
            ) {
                Log.d(TAG, "Avatar already cached: ${contact.avatarUrl}")
                return@withContext Result.success(contact.avatarUrl)
            }
            // A blank token is rejected before any network call, since no download URL can be
            // requested without it.
            if (downloadToken.isBlank()) {
                return@withContext Result.failure(Exception("Missing avatar download capability"))
            }

            // Get download URL from relay
            val downloadUrlResult = relayClient.getS3DownloadUrl(blobId, downloadToken)
            // Each stage stops at the first failure and passes that stage's exception on, using a
            // generic message only when the Result carries no exception.
            if (downloadUrlResult.isFailure) {
                val error = downloadUrlResult.exceptionOrNull()?.message
                Log.e(TAG, "Failed to get download URL: $error")
                return@withContext Result.failure(
                    downloadUrlResult.exceptionOrNull()
                        ?: Exception("Failed to get download URL")
                )
            }

            val downloadUrl = downloadUrlResult.getOrThrow()
            Log.d(TAG, "Got download URL for blob: $blobId")

            // Download encrypted avatar from S3
            val encryptedBytesResult = relayClient.downloadFromS3(downloadUrl, null)
            if (encryptedBytesResult.isFailure) {
                val error = encryptedBytesResult.exceptionOrNull()?.message
                Log.e(TAG, "Failed to download from S3: $error")
                return@withContext Result.failure(
                    encryptedBytesResult.exceptionOrNull()
                        ?: Exception("Failed to download from S3")
                )
            }

            val encryptedBytes = encryptedBytesResult.getOrThrow()
            Log.d(TAG, "Downloaded ${encryptedBytes.size} bytes of encrypted avatar")

            // Decrypt avatar using contact's public key
            val decryptResult = photoEncryption.decryptContactPhoto(
                encryptedData = encryptedBytes,
                contactPublicKey = contact.publicKey
            )

            if (decryptResult.isFailure) {
                val error = decryptResult.exceptionOrNull()?.message
                Log.e(TAG, "Failed to decrypt avatar: $error")
                return@withContext Result.failure(
                    decryptResult.exceptionOrNull()
                        ?: Exception("Failed to decrypt avatar")
                )
            }

            val bitmap = decryptResult.getOrThrow()

            // Save to cache
            val cacheFile = avatarFile(contact.id, blobId)
            // Written at quality 90 as JPEG no matter what format the decrypted bitmap came from,
            // which is what the .jpg naming elsewhere expects.
            FileOutputStream(cacheFile).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
            }
            // Old files are removed only after the new file is written, so a failed write leaves
            // the previous avatar in place.
            deleteOldAvatarFiles(contact.id, keep = cacheFile)

            // The database row is updated last, so it only ever points at a file that was fully
            // written.
            val localPath = cacheFile.absolutePath
            Log.d(TAG, "Avatar cached to: $localPath")

            // Update contact with blob ID, download capability, and local path.
            contactDao.updateAvatar(
                contactId = contact.id,
                blobId = blobId,
                downloadToken = downloadToken,
                localPath = localPath,
                updatedAt = System.currentTimeMillis()
            )

            Log.d(TAG, "Contact avatar updated successfully")
            Result.success(localPath)

        } catch (e: Exception) {
            // Any thrown exception, including file or database errors, is logged and returned as a
            // failure instead of being thrown to the caller.
            val msg = "Failed to fetch contact avatar: ${e.message}"
            Log.e(TAG, msg, e)
            Result.failure(e)
        }
    }

    /**
     * Update contact's avatar blob ID and fetch the new avatar.
     */
    suspend fun updateContactAvatar(
        contactId: String,
        blobId: String,
        downloadToken: String
    ): Result<String> = withContext(Dispatchers.IO) {
        val contact = contactDao.getContact(contactId)
        if (contact == null) {
            Log.e(TAG, "Contact not found: $contactId")
            return@withContext Result.failure(Exception("Contact not found"))
        }

        // Repeats the freshness check from fetchAndCacheAvatar against the row just read from the
        // database, so a stale in-memory entity cannot trigger a download that is not needed.
        if (
            contact.avatarBlobId == blobId &&
            contact.avatarDownloadToken == downloadToken &&
            contact.avatarUrl != null &&
            File(contact.avatarUrl).exists()
        ) {
            Log.d(TAG, "Avatar already up to date")
            return@withContext Result.success(contact.avatarUrl)
        }

        fetchAndCacheAvatar(contact, blobId, downloadToken)
    }

    /**
     * Get the cached avatar path for a contact.
     * Returns null if no avatar is cached.
     */
    fun getCachedAvatarPath(contactId: String): String? {
        // Picks the newest file named "<id>_*.jpg" by modification time, which covers the case
        // where an earlier cleanup failed and left more than one file.
        val latest = cacheDir.listFiles { file ->
            file.name.startsWith("${contactId}_") && file.extension == "jpg"
        }?.filter { it.exists() }?.maxByOrNull { it.lastModified() }
        if (latest != null) return latest.absolutePath

        // Falls back to the older single-file name "<id>.jpg" when no blob-specific file is found.
        val legacyFile = File(cacheDir, "$contactId.jpg")
        return if (legacyFile.exists()) legacyFile.absolutePath else null
    }

    /**
     * Clear the cached avatar for a contact.
     */
    suspend fun clearCachedAvatar(contactId: String): Unit = withContext(Dispatchers.IO) {
        // With keep = null, every avatar file for the contact is deleted, including the legacy
        // name.
        deleteOldAvatarFiles(contactId, keep = null)
        // Sets the blob ID, token, path and timestamp to null, so a later refresh skips this
        // contact until new avatar data arrives.
        contactDao.updateAvatar(contactId, null, null, null, null)
    }

    /**
     * Refresh avatars for all contacts whose cached avatar file is missing.
     */
    suspend fun refreshMissingAvatars() = withContext(Dispatchers.IO) {
        val contacts = contactDao.getAllContactsList()
        for (contact in contacts) {
            // Contacts without both a blob ID and a token are skipped, since they cannot be
            // fetched.
            val blobId = contact.avatarBlobId ?: continue
            val downloadToken = contact.avatarDownloadToken ?: continue
            val cachedPath = contact.avatarUrl
            if (cachedPath == null || !java.io.File(cachedPath).exists()) {
                Log.d(TAG, "Refreshing avatar for contact: ${contact.id}")
                // The Result is ignored and the loop keeps going, so one failed contact does not
                // stop the rest from refreshing.
                fetchAndCacheAvatar(contact, blobId, downloadToken)
            }
        }
    }

    private fun avatarFile(contactId: String, blobId: String): File {
        // Characters that are unsafe in a file name become underscores. For example, contact "42"
        // with blob "ab/c.d" is stored as "42_ab_c_d.jpg".
        val safeBlobId = blobId.replace(Regex("[^A-Za-z0-9_-]"), "_")
        return File(cacheDir, "${contactId}_${safeBlobId}.jpg")
    }

    private fun deleteOldAvatarFiles(contactId: String, keep: File?) {
        // Matches on the "<id>_" prefix or the legacy "<id>.jpg" name, skipping the file in keep.
        // File equality compares paths, so keep must be built from the same cacheDir.
        cacheDir.listFiles { file ->
            file != keep &&
                file.extension == "jpg" &&
                (file.name == "$contactId.jpg" || file.name.startsWith("${contactId}_"))
        }?.forEach { it.delete() }
    }
}
