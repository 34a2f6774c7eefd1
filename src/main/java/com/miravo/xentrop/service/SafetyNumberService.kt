package com.miravo.xentrop.service

import android.util.Base64
import android.util.Log
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.data.entity.ContactEntity
import java.security.MessageDigest

private const val TAG = "SafetyNumberService"

object SafetyNumberService {

    // Supported QR link prefixes
    private val LINK_PREFIXES = listOf(
        "xentrop://add/",
        "https://contacts.example/add/",
    )

    /**
     * Compute a 12-digit safety number from two public keys.
     *
     * Algorithm:
     * 1. Sort the two keys lexicographically (so both sides compute the same result)
     * 2. Concatenate sorted keys
     * 3. SHA-512 hash
     * 4. For i in 0..5, combine hash bytes i and i + 6 into a 16-bit value and
     *    take it mod 100 as 2 digits = 12 digits, grouped by 4 with spaces
     */
    fun computeSharedCode(myPublicKey: ByteArray, theirPublicKey: ByteArray): String {
        // Sort keys lexicographically — ensures both sides compute the same safety number
        val sorted = if (myPublicKey.compareTo(theirPublicKey) <= 0) {
            // Equal keys take this branch; either order yields the same bytes, so the result is
            // still symmetric.
            myPublicKey + theirPublicKey
        } else {
            theirPublicKey + myPublicKey
        }
        val hash = MessageDigest.getInstance("SHA-512").digest(sorted)
        val digits = StringBuilder()
        for (i in 0 until 6) {
            // Unsigned bytes give 0..65535; e.g. 0x12 and 0x34 give 18*256+52 = 4660, which
            // becomes "60".
            val value = (hash[i].toInt() and 0xFF) * 256 + (hash[i + 6].toInt() and 0xFF)
            digits.append("%02d".format(value % 100))
        }
        // Twelve digits split into three groups, e.g. "1234 5678 9012".
        return digits.chunked(4).joinToString(" ")
    }

    /**
     * Extract the raw 32-byte public key from a scanned QR code string.
     *
     * Supports two URI formats:
     * - `xentrop://add/<base64>`
     * - `https://contacts.example/add/<base64>`
     *
     * Also accepts bare base64 without a URI prefix.
     * Uses base64url decoding (`Base64.URL_SAFE or Base64.NO_WRAP`), falling back to standard base64.
     *
     * @param scannedData The raw string read from the QR code.
     * @return 32-byte public key, or null if the string is not a valid XenTrop QR.
     */
    fun extractPublicKeyFromScan(scannedData: String): ByteArray? {
        val trimmed = scannedData.trim()

        // Strip known URI prefix to get the base64 portion
        val base64Data = when {
            // Prefixes are tried in list order and only the first match is stripped.
            LINK_PREFIXES.any { trimmed.startsWith(it) } -> {
                // A profile link's query (?r=…&a=…&at=…) is not part of the key.
                LINK_PREFIXES.first { trimmed.startsWith(it) }
                    .let { trimmed.removePrefix(it).substringBefore("?") }
            }
            else -> {
                // Bare base64 without URI prefix
                trimmed
            }
        }

        // Decode base64url (NO_WRAP, URL_SAFE)
        return try {
            val decoded = runCatching {
                Base64.decode(
                    base64Data,
                    Base64.URL_SAFE or Base64.NO_WRAP,
                )
            }.getOrDefault(ByteArray(0))
            // Only a 32-byte result is accepted. The standard-alphabet retry runs when the
            // URL-safe decode fails or yields a wrong length.
            if (decoded.size == 32) decoded else {
                Log.w(TAG, "Decoded key length ${decoded.size} != 32, trying standard base64")
                // Fallback: also try standard base64 (non-URL-safe)
                val fallback = Base64.decode(base64Data, Base64.NO_WRAP)
                if (fallback.size == 32) fallback else null
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to decode scanned data as base64: ${e.message}")
            // Any decode failure, including invalid base64, surfaces in verifyScannedQr as
            // UNRECOGNIZED.
            null
        }
    }

    /**
     * Verify a scanned QR code against the stored contact public key.
     *
     * @param scannedData The raw string read from the QR code.
     * @param storedContactKey The contact's known 32-byte public key.
     * @return [VerifyResult.MATCH] if keys match,
     *         [VerifyResult.MISMATCH] if keys differ,
     *         [VerifyResult.UNRECOGNIZED] if the QR code is not a valid XenTrop code.
     */
    fun verifyScannedQr(scannedData: String, storedContactKey: ByteArray): VerifyResult {
        val scannedKey = extractPublicKeyFromScan(scannedData)
        if (scannedKey == null) {
            return VerifyResult.UNRECOGNIZED
        }

        // Compares byte by byte; keys of different length are always a mismatch.
        return if (scannedKey.contentEquals(storedContactKey)) {
            Log.i(TAG, "QR verification MATCH — keys are identical")
            VerifyResult.MATCH
        } else {
            Log.w(TAG, "QR verification MISMATCH — scanned key differs from stored key")
            VerifyResult.MISMATCH
        }
    }

    /**
     * Check whether a contact's public key has changed since the last known value.
     *
     * Compares the contact's current `publicKey` against its `lastKnownPublicKey`.
     * If no last known key is stored, no change is reported.
     *
     * @param contact The contact to check.
     * @return true if the public key has changed (requires re-verification).
     */
    suspend fun detectKeyChange(contact: ContactEntity): Boolean {
        val lastKnown = contact.lastKnownPublicKey
        if (lastKnown == null) {
            // No last known key stored — no change to detect
            return false
        }
        // True only when a last known key exists and its bytes differ from the current key.
        return !contact.publicKey.contentEquals(lastKnown)
    }

    /**
     * Reset verification status for a contact whose public key has changed.
     */
    suspend fun resetVerificationOnKeyChange(contact: ContactEntity) {
        val dao = XentropApp.getInstance().database.contactDao()
        // Writing the current key as last known makes detectKeyChange return false until the key
        // changes again.
        dao.updateVerificationStatus(contact.publicKey, false)
        // Also update last known key to the new one so we can detect future changes
        dao.updateLastKnownPublicKey(contact.publicKey, contact.publicKey)
    }

    /**
     * Mark a contact as verified. Updates [ContactEntity.isVerified] and
     * the contact's lastKnownPublicKey for future change detection.
     */
    suspend fun markVerified(publicKey: ByteArray) {
        val dao = XentropApp.getInstance().database.contactDao()
        // Pins the key verified here, so a later change is reported by detectKeyChange.
        dao.updateVerificationStatus(publicKey, true)
        // Store this key as the last known key for change detection
        dao.updateLastKnownPublicKey(publicKey, publicKey)
    }

    /**
     * Mark a contact as unverified (e.g. after a key change).
     */
    suspend fun markUnverified(publicKey: ByteArray) {
        // Leaves lastKnownPublicKey untouched, unlike resetVerificationOnKeyChange.
        XentropApp.getInstance().database.contactDao().updateVerificationStatus(publicKey, false)
    }

    /** Result of a QR code verification. */
    enum class VerifyResult {
        /** Scanned key matches the stored contact key — contact verified. */
        MATCH,
        /** Scanned key differs from the stored key — possible key change or MITM. */
        MISMATCH,
        /** The scanned QR data is not a valid XenTrop QR code. */
        UNRECOGNIZED,
    }

    // Unsigned lexicographic comparison of byte arrays; shorter array first on equal prefix
    private fun ByteArray.compareTo(other: ByteArray): Int {
        val minLen = minOf(this.size, other.size)
        for (i in 0 until minLen) {
            // Masking makes bytes unsigned; a signed comparison would put 0x80 (-128) before 0x00.
            val cmp = (this[i].toInt() and 0xFF).compareTo(other[i].toInt() and 0xFF)
            if (cmp != 0) return cmp
        }
        return this.size.compareTo(other.size)
    }
}
