/*
 * Turns a serialized backup into a self-describing JSON envelope and back. Export stretches the
 * passphrase with PBKDF2 and then HKDF under a fresh random salt, encrypts with an AEAD cipher
 * bound to that salt, and stores the salt, version, ciphertext digest and ciphertext in the
 * envelope. Restore chooses the key path by version: version 2 and up reread the stored salt,
 * while version 1 derives its key by HKDF alone from a fixed salt.
 */
package com.miravo.xentrop.service.backup

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONObject
import uniffi.xentrop.FfiAeadCipher
import uniffi.xentrop.FfiHkdf

/**
 * Encrypt and decrypt backup payloads.
 *
 * v2+ backups use a random salt stored in the .xbk wrapper.
 * v1 backups used a fixed salt for backward-compatible restore.
 */
class BackupCrypto {

    companion object {
        private const val INFO = "backup-encryption-key"
        private const val PBKDF2_ITERATIONS = 100_000
        private const val KEY_LENGTH = 32
        private const val SALT_LENGTH = 16

        /**
         * Written into every envelope; decryptPayload treats any version of 2 or more as carrying
         * a stored random salt.
         */
        const val CURRENT_BACKUP_VERSION = 4
    }

    fun encryptPayload(passphrase: String, plaintextPayload: ByteArray): ByteArray {
        val salt = generateSalt()
        val key = deriveKeyFromPassphrase(passphrase, salt)
        val cipher = FfiAeadCipher.fromKey(key)
        val ciphertext =
            try {
                // The salt is also handed to the cipher, so decryption must supply the same salt
                // bytes that the envelope records.
                cipher.encrypt(plaintextPayload, salt)
            } finally {
                // The cipher is closed and the derived key zeroed even if encryption throws.
                cipher.close()
                key.fill(0)
            }

        // Binary fields are Base64 without line breaks, and the digest covers the ciphertext, not
        // the plaintext.
        val wrapper =
            JSONObject()
                .put("xentrop_backup", true)
                .put("format", "xentrop-backup-v4")
                .put("version", CURRENT_BACKUP_VERSION)
                .put("createdAt", System.currentTimeMillis())
                .put("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
                .put("ciphertextSha256", sha256Base64(ciphertext))
                .put("data", Base64.encodeToString(ciphertext, Base64.NO_WRAP))
        return wrapper.toString().toByteArray(Charsets.UTF_8)
    }

    fun decryptPayload(
        passphrase: String,
        wrapper: JSONObject,
        encryptedData: ByteArray,
        version: Int,
    ): ByteArray? {
        // Every failure, from a missing salt field or bad Base64 to a wrong passphrase or altered
        // data, collapses into null, so callers cannot tell these cases apart.
        return try {
            if (version >= 2) {
                val salt = Base64.decode(wrapper.getString("salt"), Base64.NO_WRAP)
                val key = deriveKeyFromPassphrase(passphrase, salt)
                val cipher = FfiAeadCipher.fromKey(key)
                try {
                    cipher.decrypt(encryptedData, salt)
                } finally {
                    cipher.close()
                    key.fill(0)
                }
            } else {
                // v1: fixed salt, used as AAD too for backward compat
                val fixedSalt = "xentrop-backup-v1".toByteArray(Charsets.UTF_8)
                val key = FfiHkdf.deriveKey(
                    passphrase.toByteArray(Charsets.UTF_8),
                    fixedSalt,
                    INFO.toByteArray(Charsets.UTF_8),
                    KEY_LENGTH.toUInt(),
                )
                val cipher = FfiAeadCipher.fromKey(key)
                try {
                    cipher.decrypt(encryptedData, fixedSalt)
                } finally {
                    cipher.close()
                    key.fill(0)
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    fun generateSalt(): ByteArray {
        val salt = ByteArray(SALT_LENGTH)
        // A fresh 16-byte salt per export means the same passphrase yields a different key and
        // envelope each time.
        SecureRandom().nextBytes(salt)
        return salt
    }

    /**
     * Derive a key from passphrase + salt using PBKDF2 for passphrase stretching,
     * then HKDF for final key derivation.
     */
    fun deriveKeyFromPassphrase(passphrase: String, salt: ByteArray): ByteArray {
        val spec =
            PBEKeySpec(
                passphrase.toCharArray(),
                salt,
                PBKDF2_ITERATIONS,
                KEY_LENGTH * 8,
            )
        // PBKDF2 runs 100,000 HMAC-SHA256 rounds to a 256-bit output, which HKDF then turns into
        // the final 32-byte key using the same salt and the fixed info label.
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val pbkdf2Key = factory.generateSecret(spec).encoded
        return FfiHkdf.deriveKey(pbkdf2Key, salt, INFO.toByteArray(Charsets.UTF_8), KEY_LENGTH.toUInt())
    }

    private fun sha256Base64(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        return Base64.encodeToString(digest, Base64.NO_WRAP)
    }
}
