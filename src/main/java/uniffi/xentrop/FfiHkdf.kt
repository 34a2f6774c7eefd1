package uniffi.xentrop

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.jvm.JvmStatic

object FfiHkdf {
    /**
     * Derive key material with HKDF-SHA256 (extract and expand).
     */
    @JvmStatic
    fun deriveKey(
        inputKeyMaterial: ByteArray,
        salt: ByteArray?,
        info: ByteArray?,
        length: UInt,
    ): ByteArray {
        // If the native call fails for any reason, fall back to the
        // pure-JVM implementation which uses javax.crypto directly.
        runCatching {
            // Any Throwable from the native path is swallowed, so callers get the JCA result
            // without seeing why the native call failed.
            return deriveKeyNative(inputKeyMaterial, salt, info, length.toInt())
        }
        // Both paths must give identical bytes for the same inputs, or keys would depend on which
        // path ran.
        return jcaHkdf(inputKeyMaterial, salt, info, length.toInt())
    }

    /** Calls the UniFFI-generated native key derivation. */
    private fun deriveKeyNative(ikm: ByteArray, salt: ByteArray?, info: ByteArray?, len: Int): ByteArray {
        // A null salt or info becomes an empty list here. The JCA path keeps null and handles it
        // itself.
        return uniffi.xentrop.deriveKey(
            ikm.toUByteList(),
            salt?.toUByteList() ?: ByteArray(0).toUByteList(),
            info?.toUByteList() ?: ByteArray(0).toUByteList(),
            len.toUInt(),
        ).toByteArrayCompat()
    }

    /** Pure-JVM HKDF-SHA256 (used when the native call fails). */
    private fun jcaHkdf(ikm: ByteArray, salt: ByteArray?, info: ByteArray?, len: Int): ByteArray {
        val hmacName = "HmacSHA256"
        // A null or empty salt becomes 32 zero bytes, the HashLen default for SHA-256.
        val effectiveSalt = if (salt == null || salt.isEmpty()) ByteArray(32) else salt
        // Extract
        val prk = Mac.getInstance(hmacName).also {
            it.init(SecretKeySpec(effectiveSalt, hmacName))
        }.doFinal(ikm)

        // Expand
        val n = (len + 31) / 32
        // Whole 32-byte blocks are filled and trimmed afterwards. For example, len = 42 gives n =
        // 2 and 64 bytes, of which 42 are returned.
        val okm = ByteArray(n * 32)
        // T(0) is empty, so the first block hashes only info and the counter.
        var prev = ByteArray(0)
        val mac = Mac.getInstance(hmacName).also { it.init(SecretKeySpec(prk, hmacName)) }
        for (i in 1..n) {
            mac.reset()
            mac.update(prev)
            info?.let { mac.update(it) }
            // The one-byte block counter starts at 1, not 0.
            mac.update(i.toByte())
            prev = mac.doFinal()
            System.arraycopy(prev, 0, okm, (i - 1) * 32, 32)
        }
        // With len = 0, n is 0, the loop never runs, and an empty array is returned.
        return okm.take(len).toByteArray()
    }
}
