package com.miravo.xentrop.service.profile

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uniffi.xentrop.FfiAeadCipher
import uniffi.xentrop.FfiHkdf

/**
 * Encrypts/decrypts profile photos with a key derived from a public key.
 *
 * Key derivation (HKDF):
 * - Input: public key
 * - Salt: "xentrop-profile"
 * - Info: "public-profile-encryption"
 * - Output: 32-byte key
 */
class ProfilePhotoEncryption(
    private val getPublicKey: suspend () -> ByteArray?
) {
    companion object {
        private const val TAG = "ProfilePhotoEncryption"
        private const val INFO_PUBLIC = "public-profile-encryption"
        private const val SALT = "xentrop-profile"
        private const val KEY_LENGTH = 32
    }

    /**
     * Derive encryption key from public key using HKDF
     */
    private fun deriveProfileKey(publicKey: ByteArray): ByteArray {
        val salt = SALT.toByteArray()
        val info = INFO_PUBLIC.toByteArray()
        return FfiHkdf.deriveKey(
            publicKey,
            salt,
            info,
            KEY_LENGTH.toUInt()
        )
    }

    /**
     * Encrypt photo data for storage
     */
    suspend fun encryptPhoto(photoPath: String): Result<ByteArray> = withContext(Dispatchers.Default) {
        try {
            // Read photo from file
            val photoData = File(photoPath).readBytes()
            Log.d(TAG, "Encrypting photo: ${photoData.size} bytes")

            // Get own public key
            val publicKey = getPublicKey() ?: return@withContext Result.failure(Exception("No public key"))

            // Derive encryption key
            val encryptionKey = deriveProfileKey(publicKey)

            // Encrypt photo
            val cipher = FfiAeadCipher.fromKey(encryptionKey)
            val nonce = "profile-photo".toByteArray()
            val encrypted = cipher.encrypt(photoData, nonce)
            cipher.close()

            // Clear sensitive data
            encryptionKey.fill(0)

            Log.d(TAG, "Photo encrypted: ${encrypted.size} bytes")
            Result.success(encrypted)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to encrypt photo: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Decrypt own profile photo
     */
    suspend fun decryptOwnPhoto(encryptedData: ByteArray): Result<Bitmap> = withContext(Dispatchers.Default) {
        try {
            Log.d(TAG, "Decrypting own photo: ${encryptedData.size} bytes")

            // Get own public key
            val publicKey = getPublicKey() ?: return@withContext Result.failure(Exception("No public key"))

            // Derive key - this uses our public key since we encrypted with it
            val encryptionKey = deriveProfileKey(publicKey)

            // Decrypt
            val cipher = FfiAeadCipher.fromKey(encryptionKey)
            val nonce = "profile-photo".toByteArray()
            val decrypted = try {
                cipher.decrypt(encryptedData, nonce)
            } finally {
                cipher.close()
                encryptionKey.fill(0)
            }

            // Clear sensitive data
            encryptionKey.fill(0)

            // Convert to Bitmap
            val bitmap = BitmapFactory.decodeByteArray(decrypted, 0, decrypted.size)
                ?: return@withContext Result.failure(Exception("Failed to decode photo"))

            Log.d(TAG, "Photo decrypted successfully")
            Result.success(bitmap)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to decrypt photo: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Decrypt a contact's profile photo using their public key
     */
    suspend fun decryptContactPhoto(encryptedData: ByteArray, contactPublicKey: ByteArray): Result<Bitmap> = withContext(Dispatchers.Default) {
        try {
            Log.d(TAG, "Decrypting contact photo: ${encryptedData.size} bytes, pubkey: ${contactPublicKey.size} bytes")

            // Derive key using contact's public key
            val encryptionKey = deriveProfileKey(contactPublicKey)

            // Decrypt
            val cipher = FfiAeadCipher.fromKey(encryptionKey)
            val nonce = "profile-photo".toByteArray()
            val decrypted = try {
                cipher.decrypt(encryptedData, nonce)
            } finally {
                cipher.close()
                encryptionKey.fill(0)
            }

            // Clear sensitive data
            encryptionKey.fill(0)

            // Convert to Bitmap
            val bitmap = BitmapFactory.decodeByteArray(decrypted, 0, decrypted.size)
                ?: return@withContext Result.failure(Exception("Failed to decode photo"))

            Log.d(TAG, "Contact photo decrypted successfully")
            Result.success(bitmap)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to decrypt contact photo: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Get the own public key
     */
    suspend fun getProfilePublicKey(): ByteArray? = getPublicKey()
}
