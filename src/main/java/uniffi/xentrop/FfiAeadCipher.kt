package uniffi.xentrop

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-256-GCM with associated data, on the JVM. The output is the native encrypt_data layout: a
 * random 12-byte nonce, then the ciphertext with its 16-byte tag, so either side opens the other's.
 */
class FfiAeadCipher private constructor(private val key: ByteArray) : AutoCloseable {

    companion object {
        private const val NONCE_LENGTH = 12
        private const val TAG_BITS = 128

        /**
         * The cipher keeps its own copy of the 32-byte key; the caller may wipe theirs.
         */
        @JvmStatic
        fun fromKey(key: ByteArray): FfiAeadCipher {
            require(key.size == 32) { "AEAD key must be 32 bytes, got ${key.size}" }
            return FfiAeadCipher(key.copyOf())
        }
    }

    @Volatile
    private var closed = false

    fun encrypt(plaintext: ByteArray, associatedData: ByteArray): ByteArray {
        val nonce = ByteArray(NONCE_LENGTH).also { SecureRandom().nextBytes(it) }
        val sealed = cipher(Cipher.ENCRYPT_MODE, nonce, associatedData).doFinal(plaintext)
        return nonce + sealed
    }

    /**
     * Throws javax.crypto.AEADBadTagException when the key, the associated data or any byte of the
     * input differs from what was sealed.
     */
    fun decrypt(ciphertext: ByteArray, associatedData: ByteArray): ByteArray {
        require(ciphertext.size >= NONCE_LENGTH + TAG_BITS / 8) { "Ciphertext too short: ${ciphertext.size} bytes" }
        val nonce = ciphertext.copyOfRange(0, NONCE_LENGTH)
        return cipher(Cipher.DECRYPT_MODE, nonce, associatedData)
            .doFinal(ciphertext, NONCE_LENGTH, ciphertext.size - NONCE_LENGTH)
    }

    private fun cipher(mode: Int, nonce: ByteArray, associatedData: ByteArray): Cipher {
        check(!closed) { "FfiAeadCipher has been closed" }
        return Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, nonce))
            updateAAD(associatedData)
        }
    }

    /** Wipes the key; the cipher can't be used afterwards. */
    override fun close() {
        closed = true
        key.fill(0)
    }
}
