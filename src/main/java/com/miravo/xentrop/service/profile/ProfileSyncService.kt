/*
 * Uploads the user's encrypted profile photo and fetches encrypted photos back through S3 URLs
 * issued by the relay, decrypting them into bitmaps. Uploads run from a photo path through
 * ProfilePhotoEncryption, then a relay upload URL, then the S3 PUT. Downloads run from a relay
 * download URL through the S3 GET to decryption. Contact downloads keep the ciphertext in a cache
 * directory keyed by blob id and reuse it on later calls, while downloads of the user's own photo
 * always go to the network. A separate JPEG cache keyed by contact id is written, looked up and
 * deleted by the last three methods, and every suspend method runs on Dispatchers.IO.
 */
package com.miravo.xentrop.service.profile

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.miravo.xentrop.network.RelayClient
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Service for syncing encrypted profile photos through S3.
 *
 * Handles:
 * - Upload own profile photo → get blob_id
 * - Download contact's profile photo from blob_id
 * - Local caching of downloaded photos
 */
class ProfileSyncService(
    private val context: Context,
    private val relayClient: RelayClient,
    private val photoEncryption: ProfilePhotoEncryption,
    private val photoService: ProfilePhotoService
) {
    companion object {
        private const val TAG = "ProfileSyncService"
        private const val CACHE_DIR = "profile_cache"
    }

    /**
     * Built on first access inside the app's cache directory. mkdirs does nothing when the folder
     * already exists, so both caches share one folder that is created once.
     */
    private val cacheDir: File by lazy {
        File(context.cacheDir, CACHE_DIR).apply { mkdirs() }
    }

    /**
     * Rejects any name whose canonical path leaves the cache folder. For example, a blob id of
     * "../x" yields "profile_cache/../x.enc", which resolves outside the folder and throws. The
     * trailing separator in basePath stops a sibling folder such as "profile_cache2" from passing
     * the prefix test.
     */
    private fun cacheFileInside(name: String): File {
        val file = File(cacheDir, name)
        val basePath = cacheDir.canonicalPath + File.separator
        if (!file.canonicalPath.startsWith(basePath)) {
            throw IllegalArgumentException("Invalid blob id")
        }
        return file
    }

    /**
     * Upload the user's own profile photo to S3.
     *
     * @return Upload metadata containing the blob ID and download token returned by the upload URL request.
     */
    suspend fun uploadProfilePhoto(photoPathOverride: String? = null): Result<ProfilePhotoUpload> = withContext(Dispatchers.IO) {
        // An explicit override path wins over the stored photo path. When both are null, the
        // method fails before any encryption or network call.
        try {
            // 1. Get the photo path
            val photoPath = photoPathOverride
                ?: photoService.getPhotoPath()
                ?: return@withContext Result.failure(Exception("No profile photo to upload"))

            Log.d(TAG, "Encrypting profile photo for upload...")

            // 2. Encrypt the photo
            val encryptedResult = photoEncryption.encryptPhoto(photoPath)
            val encryptedPhoto = encryptedResult.getOrElse {
                return@withContext Result.failure(it)
            }

            Log.d(TAG, "Encrypted photo size: ${encryptedPhoto.size} bytes")

            // 3. Request upload URL from relay
            val uploadUrlResult = relayClient.getS3UploadUrl(encryptedPhoto.size.toLong())
            // The size sent to the relay is the ciphertext length, so the upload URL is requested
            // for the encrypted bytes rather than the original file.
            if (uploadUrlResult.isFailure) {
                return@withContext Result.failure(
                    uploadUrlResult.exceptionOrNull() ?: Exception("Failed to get upload URL")
                )
            }

            // This call cannot throw here, because the failure case has already returned.
            val uploadInfo = uploadUrlResult.getOrThrow()
            val blobId = uploadInfo.blobId
            Log.d(TAG, "Got upload URL for blob: $blobId")

            // 4. Upload to S3
            val uploadResult = relayClient.uploadToS3(
                uploadInfo.uploadUrl,
                encryptedPhoto,
                null
            )

            if (uploadResult.isFailure) {
                return@withContext Result.failure(
                    uploadResult.exceptionOrNull() ?: Exception("Failed to upload to S3")
                )
            }

            Log.d(TAG, "Profile photo uploaded successfully: $blobId")
            // The caller must keep the download token, because downloadOwnProfilePhoto refuses a
            // blank one.
            Result.success(ProfilePhotoUpload(blobId = blobId, downloadToken = uploadInfo.downloadToken))

        } catch (e: Exception) {
            Log.e(TAG, "Failed to upload profile photo: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Download and decrypt a contact's profile photo.
     *
     * @param blobId The S3 blob identifier
     * @param contactPublicKey The contact's public key (for decryption)
     * @return Decrypted photo as a Bitmap
     */
    suspend fun downloadContactPhoto(
        blobId: String,
        downloadToken: String,
        contactPublicKey: ByteArray
    ): Result<Bitmap> = withContext(Dispatchers.IO) {
        // A blob id that escapes the cache folder throws inside cacheFileInside. It is caught
        // below and returned as a failure.
        try {
            Log.d(TAG, "Downloading contact photo: $blobId")

            // 1. Check cache first
            val cacheFile = cacheFileInside("$blobId.enc")
            val encryptedData: ByteArray

            // A cache hit skips the relay entirely. The cached bytes are still encrypted, so they
            // are decrypted again on every call.
            if (cacheFile.exists()) {
                Log.d(TAG, "Loading from cache")
                encryptedData = cacheFile.readBytes()
            } else {
                // 2. Request download URL from relay
                val downloadUrlResult = relayClient.getS3DownloadUrl(blobId, downloadToken)
                if (downloadUrlResult.isFailure) {
                    return@withContext Result.failure(
                        downloadUrlResult.exceptionOrNull() ?: Exception("Failed to get download URL")
                    )
                }

                // 3. Download from S3
                val downloadResult = relayClient.downloadFromS3(downloadUrlResult.getOrThrow(), null)
                if (downloadResult.isFailure) {
                    return@withContext Result.failure(
                        downloadResult.exceptionOrNull() ?: Exception("Failed to download from S3")
                    )
                }

                // The blob is written to the cache right after download and before decryption.
                // Because of this order, the cache file exists even if decryption later fails.
                encryptedData = downloadResult.getOrThrow()

                // 4. Cache the encrypted blob
                cacheFile.writeBytes(encryptedData)
            }

            // 5. Decrypt the photo
            val decryptResult = photoEncryption.decryptContactPhoto(encryptedData, contactPublicKey)

            // The decryption Result is passed through unchanged, so its success or failure becomes
            // the method's result.
            decryptResult

        } catch (e: Exception) {
            Log.e(TAG, "Failed to download contact photo: ${e.message}")
            Result.failure(e)
        }
    }

    suspend fun downloadOwnProfilePhoto(
        blobId: String,
        downloadToken: String
    ): Result<Bitmap> = withContext(Dispatchers.IO) {
        try {
            // A blank token fails immediately, with no relay request. The contact path has no such
            // check.
            if (downloadToken.isBlank()) {
                return@withContext Result.failure(Exception("Missing profile photo download capability"))
            }

            val downloadUrlResult = relayClient.getS3DownloadUrl(blobId, downloadToken)
            if (downloadUrlResult.isFailure) {
                return@withContext Result.failure(
                    downloadUrlResult.exceptionOrNull() ?: Exception("Failed to get download URL")
                )
            }

            val downloadResult = relayClient.downloadFromS3(downloadUrlResult.getOrThrow(), null)
            if (downloadResult.isFailure) {
                return@withContext Result.failure(
                    downloadResult.exceptionOrNull() ?: Exception("Failed to download from S3")
                )
            }

            // Own photos are decrypted without a contact key and are never written to the cache.
            photoEncryption.decryptOwnPhoto(downloadResult.getOrThrow())
        } catch (e: Exception) {
            Log.e(TAG, "Failed to download own profile photo: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Cache a contact's profile photo locally.
     */
    suspend fun cacheContactPhoto(contactId: String, bitmap: Bitmap): String = withContext(Dispatchers.IO) {
        // Stored as JPEG at quality 90 under "contact_<id>.jpg". Any earlier file for the same
        // contact is replaced, and the absolute path is returned for later lookup.
        val cacheFile = File(cacheDir, "contact_$contactId.jpg")
        cacheFile.outputStream().use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
        }
        cacheFile.absolutePath
    }

    /**
     * Get a cached contact photo path.
     */
    fun getCachedPhotoPath(contactId: String): String? {
        // Only checks that the file exists; it does not open or decode it.
        val cacheFile = File(cacheDir, "contact_$contactId.jpg")
        return if (cacheFile.exists()) cacheFile.absolutePath else null
    }

    /**
     * Clear cached photo for a contact.
     */
    fun clearContactCache(contactId: String) {
        val cacheFile = File(cacheDir, "contact_$contactId.jpg")
        // The boolean result of delete is ignored, so clearing a contact with no cached file does
        // nothing.
        cacheFile.delete()
    }
}
