/*
 * Packs a user's identity keys, optional signing keys, profile fields, per-contact session records
 * and optional backup data into one value that converts to UTF-8 JSON and back. Byte fields travel
 * as Base64 without line wraps, and optional strings are written only when present.
 * encryptForTransfer serializes through toJson, then encrypts those bytes to a recipient's public
 * key under a freshly generated ephemeral key pair, returning an EncryptedCapsule. Equality and
 * hashing depend only on the identity public key.
 */
package com.miravo.xentrop.crypto

import android.util.Base64
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import uniffi.xentrop.FfiKeyPair
import uniffi.xentrop.FfiPublicKey
import uniffi.xentrop.directEncrypt
import uniffi.xentrop.publicKeyByteArray
import uniffi.xentrop.toByteArrayCompat
import uniffi.xentrop.toUByteList

/** Identity, profile and session state packaged for transfer */
data class IdentityCapsule(
    // Identity
    val identityPrivateKey: ByteArray,
    val identityPublicKey: ByteArray,
    // Signing keys
    val signingPrivateKey: ByteArray = byteArrayOf(),
    val signingPublicKey: ByteArray = byteArrayOf(),
    // Profile
    val displayName: String,
    val phoneNumber: String?,
    val countryCode: String?,
    val statusMessage: String?,
    val profilePhotoUri: String?,
    // Sessions
    val sessions: List<SessionData>,
    // Relay
    val relayId: String?,
    // Optional backup payload
    val transferBackupPayload: ByteArray? = null,
    val transferBackupPassphrase: String? = null,
    // Metadata
    val createdAt: Long = System.currentTimeMillis()
) {
    companion object {
        private const val TAG = "IdentityCapsule"
        private const val VERSION = 1

        /**
         * Rebuilds a capsule from bytes shaped like toJson output. Required keys throw a
         * JSONException when missing: both identity keys, displayName, and each session's id,
         * contact id, public key and state. Optional keys fall back to null, an empty array or a
         * default, and the version field is never read.
         */
        fun fromJson(jsonBytes: ByteArray): IdentityCapsule {
            val json = JSONObject(String(jsonBytes, Charsets.UTF_8))
            // A missing sessions array yields an empty session list rather than an error.
            val sessionsArray = json.optJSONArray("sessions") ?: JSONArray()
            val sessions = mutableListOf<SessionData>()
            for (i in 0 until sessionsArray.length()) {
                val s = sessionsArray.getJSONObject(i)
                // isInitiator defaults to true when absent, and contactName follows the same
                // absent-value rules as the top-level optional strings.
                sessions.add(
                    SessionData(
                        sessionId = s.getString("sessionId"),
                        contactId = s.getString("contactId"),
                        contactPublicKey = Base64.decode(s.getString("contactPublicKey"), Base64.NO_WRAP),
                        sessionState = Base64.decode(s.getString("sessionState"), Base64.NO_WRAP),
                        contactName = optNullableString(s, "contactName"),
                        isInitiator = s.optBoolean("isInitiator", true)
                    )
                )
            }

            // Absent signing keys decode to empty arrays, matching the constructor defaults. A
            // missing createdAt becomes the current time, so such a capsule takes the moment of
            // import as its creation time.
            return IdentityCapsule(
                identityPrivateKey = Base64.decode(json.getString("identityPrivateKey"), Base64.NO_WRAP),
                identityPublicKey = Base64.decode(json.getString("identityPublicKey"), Base64.NO_WRAP),
                signingPrivateKey = optNullableString(json, "signingPrivateKey")
                    ?.let { Base64.decode(it, Base64.NO_WRAP) } ?: byteArrayOf(),
                signingPublicKey = optNullableString(json, "signingPublicKey")
                    ?.let { Base64.decode(it, Base64.NO_WRAP) } ?: byteArrayOf(),
                displayName = json.getString("displayName"),
                phoneNumber = optNullableString(json, "phoneNumber"),
                countryCode = optNullableString(json, "countryCode"),
                statusMessage = optNullableString(json, "statusMessage"),
                profilePhotoUri = optNullableString(json, "profilePhotoUri"),
                sessions = sessions,
                relayId = optNullableString(json, "relayId"),
                transferBackupPayload = optNullableString(json, "transferBackupPayload")
                    ?.let { Base64.decode(it, Base64.NO_WRAP) },
                transferBackupPassphrase = optNullableString(json, "transferBackupPassphrase"),
                createdAt = json.optLong("createdAt", System.currentTimeMillis())
            )
        }

        // Empty values and the literal "null" are treated as absent
        private fun optNullableString(json: JSONObject, key: String): String? =
            json.optString(key).takeIf { it.isNotEmpty() && it != "null" }
    }

    /**
     * Null optional fields are left out instead of being written as JSON null, which is the
     * absence that fromJson's optional lookups expect.
     */
    fun toJson(): ByteArray {
        val json = JSONObject().apply {
            put("version", VERSION)
            put("identityPrivateKey", Base64.encodeToString(identityPrivateKey, Base64.NO_WRAP))
            put("identityPublicKey", Base64.encodeToString(identityPublicKey, Base64.NO_WRAP))
            // Signing keys are written only as a pair. If either array is empty, both are dropped,
            // so a capsule holding one non-empty signing key comes back from fromJson with both
            // empty.
            if (signingPrivateKey.isNotEmpty() && signingPublicKey.isNotEmpty()) {
                put("signingPrivateKey", Base64.encodeToString(signingPrivateKey, Base64.NO_WRAP))
                put("signingPublicKey", Base64.encodeToString(signingPublicKey, Base64.NO_WRAP))
            }
            put("displayName", displayName)
            phoneNumber?.let { put("phoneNumber", it) }
            countryCode?.let { put("countryCode", it) }
            statusMessage?.let { put("statusMessage", it) }
            profilePhotoUri?.let { put("profilePhotoUri", it) }
            relayId?.let { put("relayId", it) }
            transferBackupPayload?.let {
                put("transferBackupPayload", Base64.encodeToString(it, Base64.NO_WRAP))
            }
            transferBackupPassphrase?.let { put("transferBackupPassphrase", it) }
            put("createdAt", createdAt)
            // Each session becomes its own object in list order; contactName is skipped when null,
            // while isInitiator is always written.
            put("sessions", JSONArray().apply {
                sessions.forEach { session ->
                    put(JSONObject().apply {
                        put("sessionId", session.sessionId)
                        put("contactId", session.contactId)
                        put("contactPublicKey", Base64.encodeToString(session.contactPublicKey, Base64.NO_WRAP))
                        put("sessionState", Base64.encodeToString(session.sessionState, Base64.NO_WRAP))
                        session.contactName?.let { put("contactName", it) }
                        put("isInitiator", session.isInitiator)
                    })
                }
            })
        }
        return json.toString().toByteArray(Charsets.UTF_8)
    }

    /** Serialize, encrypt with recipient's public key, return the encrypted capsule */
    fun encryptForTransfer(recipientPublicKey: ByteArray): EncryptedCapsule {
        val capsuleBytes = toJson()

        // Generate ephemeral keypair for this transfer
        val ephemeralKeys = FfiKeyPair.generate()
        // The ephemeral public key is returned with the ciphertext, so the receiving side gets the
        // sender key that was paired with theirs in directEncrypt.
        val ephemeralPublicKeyBytes = ephemeralKeys.publicKeyByteArray()

        // Encrypt capsule using direct encryption
        val recipientPk = FfiPublicKey.fromBytes(recipientPublicKey.toUByteList())
        val encrypted = directEncrypt(
            myIdentity = ephemeralKeys,
            theirPublicKey = recipientPk,
            plaintext = capsuleBytes.toUByteList()
        ).toByteArrayCompat()

        Log.i(TAG, "Capsule encrypted: ${capsuleBytes.size} bytes → ${encrypted.size} bytes")

        // The nonce field is set to an empty array, so the returned object carries only the
        // ephemeral public key and the directEncrypt output.
        return EncryptedCapsule(
            ephemeralPublicKey = ephemeralPublicKeyBytes,
            nonce = ByteArray(0),
            ciphertext = encrypted
        )
    }

    /**
     * Capsules with matching identity public key bytes are equal whatever their profile, sessions
     * or timestamps, and hashCode hashes the same bytes so the two stay consistent.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is IdentityCapsule) return false
        return identityPublicKey.contentEquals(other.identityPublicKey)
    }

    override fun hashCode() = identityPublicKey.contentHashCode()
}
