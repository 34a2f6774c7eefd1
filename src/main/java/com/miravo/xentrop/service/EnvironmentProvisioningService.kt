package com.miravo.xentrop.service

import android.net.Uri
import android.util.Base64
import android.util.Log
import com.miravo.xentrop.BuildConfig
import com.miravo.xentrop.XentropApp
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONObject
import uniffi.xentrop.toUByteList

/**
 * Private to this file, so other files can declare their own TAG.
 */
private const val TAG = "EnvProvisioning"

/**
 * Private environments arrive as links: `xentrop://env/<code>` or `https://<host>/env/<code>`,
 * where the code is the URL-safe Base64 (padding optional) of a JSON object with the fields of
 * [EnvironmentPayload]. `sig` is the Base64 Ed25519 signature, made with the key whose public half
 * is `BuildConfig.ENV_SIGNING_PUBLIC_KEY`, over [signedMessage] of the other fields.
 *
 * A payload is only returned or applied when that signature verifies and it has not expired.
 */
class EnvironmentProvisioningService {

    private val verifier = Ed25519SignatureVerifier { publicKey, message, signature ->
        // The crypto core does the check; when it cannot be reached the platform's Ed25519 does.
        runCatching {
            uniffi.xentrop.verifyEd25519Signature(publicKey.toUByteList(), message.toUByteList(), signature.toUByteList())
        }.getOrElse {
            runCatching {
                val spec = X509EncodedKeySpec(ED25519_X509_PREFIX + publicKey)
                val key = KeyFactory.getInstance("Ed25519").generatePublic(spec)
                Signature.getInstance("Ed25519").run {
                    initVerify(key)
                    update(message)
                    verify(signature)
                }
            }.getOrDefault(false)
        }
    }

    /**
     * Returns the environment a link or code stands for, or null when it cannot be read, its
     * signature does not verify, or it has expired.
     */
    fun parseAndVerify(input: String): EnvironmentPayload? {
        val payload = decode(input) ?: return null
        return payload.takeIf { isTrusted(it) }
    }

    /**
     * Stores the environment and points the relay client at it. Throws when the payload is not
     * signed by the environment key or has expired.
     */
    suspend fun applyEnvironment(payload: EnvironmentPayload) {
        require(isTrusted(payload)) { "Environment signature is not valid" }
        val app = XentropApp.getInstance()
        app.preferences.setEnvironment(
            url = payload.relay,
            name = payload.name,
            certPin = payload.pin
        )
        app.relayClient.switchEnvironment(payload.relay, payload.pin)
        Log.i(TAG, "Environment applied: ${payload.name} (${payload.relayHost})")
    }

    /**
     * Enterprise onboarding: the environment is applied first, then a new identity is created for
     * it under the given display name.
     */
    suspend fun provisionEnterpriseAccess(payload: EnvironmentPayload, displayName: String) {
        applyEnvironment(payload)
        val app = XentropApp.getInstance()
        app.preferences.setAccountOrigin("environment")
        app.cryptoManager.generateIdentity()
        app.preferences.setUserDisplayName(displayName.trim())
    }

    private fun isTrusted(payload: EnvironmentPayload): Boolean {
        if (payload.version != PAYLOAD_VERSION) return false
        if (payload.expiresAt <= System.currentTimeMillis()) return false
        val signature = decodeBase64(payload.sig) ?: return false
        val publicKey = decodeBase64(BuildConfig.ENV_SIGNING_PUBLIC_KEY) ?: return false
        return verifier.verify(publicKey, signedMessage(payload), signature)
    }

    private fun decode(input: String): EnvironmentPayload? {
        val trimmed = input.trim()
        if (trimmed.isEmpty()) return null
        // The link prefix, whichever host carries it, is dropped up to the "/env/" segment.
        val code = Uri.decode(trimmed.substringAfter("/env/", trimmed)).trim('/')
        val json = decodeBase64(code)?.let { bytes ->
            runCatching { JSONObject(bytes.toString(Charsets.UTF_8)) }.getOrNull()
        } ?: return null
        return runCatching {
            EnvironmentPayload(
                version = json.getInt("version"),
                relay = json.getString("relay"),
                name = json.getString("name"),
                pin = json.optString("pin").ifEmpty { null },
                issuedAt = json.getLong("issuedAt"),
                expiresAt = json.getLong("expiresAt"),
                sig = json.getString("sig"),
            )
        }.getOrNull()
    }

    private fun decodeBase64(value: String): ByteArray? {
        val normalized = value.replace('-', '+').replace('_', '/').trimEnd('=')
        if (normalized.isEmpty()) return null
        val padded = normalized + "=".repeat((4 - normalized.length % 4) % 4)
        return runCatching { Base64.decode(padded, Base64.NO_WRAP) }.getOrNull()
    }

    companion object {
        private const val PAYLOAD_VERSION = 1

        /** DER header of an X.509 SubjectPublicKeyInfo for a raw 32-byte Ed25519 key. */
        private val ED25519_X509_PREFIX = byteArrayOf(
            0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00
        )

        /** The signed bytes: every field but the signature, one per line, in declaration order. */
        fun signedMessage(payload: EnvironmentPayload): ByteArray = listOf(
            payload.version.toString(),
            payload.relay,
            payload.name,
            payload.pin.orEmpty(),
            payload.issuedAt.toString(),
            payload.expiresAt.toString(),
        ).joinToString("\n").toByteArray(Charsets.UTF_8)
    }
}
