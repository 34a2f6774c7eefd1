/*
 * Stores an encrypted identity capsule as UTF-8 JSON with Base64 fields and decrypts it back into
 * an IdentityCapsule. The toBytes and fromBytes methods are inverses, but fromBytes reads only the
 * three Base64 fields and ignores the type and version fields. Decryption goes through the native
 * binding's direct Diffie-Hellman call.
 */
package com.miravo.xentrop.crypto

import android.util.Base64

import org.json.JSONObject

import uniffi.xentrop.toByteArrayCompat
import uniffi.xentrop.toUByteList

/**
 * Encrypted Identity Capsule.
 *
 * Uses direct Diffie-Hellman encryption with the recipient's public key.
 */
data class EncryptedCapsule(
    val ephemeralPublicKey: ByteArray,  // Ephemeral sender public key
    val nonce: ByteArray,               // Not used by direct-DH decryption
    val ciphertext: ByteArray
) {
    companion object {
        /**
         * Throws JSONException if a field is missing and IllegalArgumentException on bad Base64;
         * key and nonce lengths are not checked.
         */
        fun fromBytes(bytes: ByteArray): EncryptedCapsule {
            val json = String(bytes, Charsets.UTF_8)
            val obj = JSONObject(json)
            return EncryptedCapsule(
                ephemeralPublicKey = Base64.decode(obj.getString("ephemeralPublicKey"), Base64.NO_WRAP),
                nonce = Base64.decode(obj.getString("nonce"), Base64.NO_WRAP),
                ciphertext = Base64.decode(obj.getString("ciphertext"), Base64.NO_WRAP)
            )
        }

        /**
         * Decrypt an identity capsule using direct DH.
         * @param encrypted The encrypted capsule
         * @param recipientPrivateKey The recipient's private key
         */
        fun decrypt(encrypted: EncryptedCapsule, recipientPrivateKey: ByteArray): IdentityCapsule {
            // The recipient's key pair is rebuilt from the private key alone and then paired with
            // the capsule's ephemeral public key.
            val ownKeyPair = uniffi.xentrop.FfiKeyPair.fromPrivateKey(
                recipientPrivateKey.toUByteList()
            )
            val senderPubKey = uniffi.xentrop.FfiPublicKey.fromBytes(
                encrypted.ephemeralPublicKey.toUByteList()
            )
            val plaintext = uniffi.xentrop.directDecrypt(
                ownKeyPair,
                senderPubKey,
                encrypted.ciphertext.toUByteList()
            ).toByteArrayCompat()
            return IdentityCapsule.fromJson(plaintext)
        }
    }

    /**
     * NO_WRAP keeps each Base64 value on a single line, and fromBytes never checks the type and
     * version markers written here.
     */
    fun toBytes(): ByteArray {
        val json = JSONObject().apply {
            put("type", "identity_capsule")
            put("version", 1)
            put("ephemeralPublicKey", Base64.encodeToString(ephemeralPublicKey, Base64.NO_WRAP))
            put("nonce", Base64.encodeToString(nonce, Base64.NO_WRAP))
            put("ciphertext", Base64.encodeToString(ciphertext, Base64.NO_WRAP))
        }
        return json.toString().toByteArray(Charsets.UTF_8)
    }
}
