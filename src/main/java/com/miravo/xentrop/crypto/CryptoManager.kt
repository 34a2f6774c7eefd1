/*
 * Keeps one long-term identity key pair and one separate signing key pair in encrypted shared
 * preferences, and wraps the native xentrop calls that use them: direct encryption, sealed inbox
 * messages, mailbox names and signatures. Stored pairs are decoded on first use and cached in two
 * fields that identityMutex guards. The helpers ending in Locked expect the caller to hold that
 * mutex already, while the public suspend functions take it themselves and mostly move work onto
 * Dispatchers.IO. Call media keys, the audio key and the fallback handshake mailbox are built here
 * with SHA-256 rather than in native code.
 */
package com.miravo.xentrop.crypto

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import uniffi.xentrop.FfiKeyPair
import uniffi.xentrop.FfiPublicKey
import uniffi.xentrop.FfiSigningKeyPair
import uniffi.xentrop.Xentrop
import uniffi.xentrop.deriveSharedMailbox
import uniffi.xentrop.directDecrypt
import uniffi.xentrop.directEncrypt
import uniffi.xentrop.inboxSealDecrypt
import uniffi.xentrop.inboxSealEncrypt
import uniffi.xentrop.privateKeyByteArray
import uniffi.xentrop.publicKeyByteArray
import uniffi.xentrop.toByteArrayCompat
import uniffi.xentrop.toUByteList
import uniffi.xentrop.verifyingKeyByteArray

/**
 * CryptoManager — Android crypto engine using the xentrop_core native library via UniFFI.
 */
class CryptoManager(
    private val context: Context,
    private val prefsName: String = "xentrop_crypto"
) {
    /**
     * Holds the preference entry names and the native-library load flag, which every CryptoManager
     * instance in the process shares.
     */
    companion object {
        private const val TAG = "CryptoManager"
        private const val KEY_IDENTITY_PUBLIC = "identity_public"
        private const val KEY_IDENTITY_PRIVATE = "identity_private"
        private const val KEY_SIGNING_PUBLIC = "identity_signing_public"
        private const val KEY_SIGNING_PRIVATE = "identity_signing_private"

        /**
         * Volatile so the unlocked fast-path read in loadLibrary sees a true that another thread
         * wrote inside the synchronized block.
         */
        @Volatile
        private var libraryLoaded = false
        private val loadLock = Any()

        /**
         * Double-checked loading: the unlocked check skips synchronization once loading has
         * worked, and the second check inside the lock keeps two threads from both calling
         * System.loadLibrary. A failed load leaves the flag false, so a later call tries again.
         */
        fun loadLibrary(): Boolean {
            if (libraryLoaded) return true
            synchronized(loadLock) {
                if (!libraryLoaded) {
                    try {
                        System.loadLibrary("xentrop_core")
                        libraryLoaded = true
                        Log.i(TAG, "Loaded libxentrop_core.so")
                    } catch (e: UnsatisfiedLinkError) {
                        Log.e(TAG, "Failed to load native library: ${e.message}")
                        return false
                    }
                }
            }
            return true
        }
    }

    // MasterKey is created lazily on first use.
    private val masterKey: MasterKey by lazy {
        // Both this key and securePrefs are lazy, so no keystore or file work happens until the
        // first preference access.
        MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
    }

    // EncryptedSharedPreferences opened lazily on first access.
    private val securePrefs: SharedPreferences by lazy {
        // AES256_SIV encrypts entry names deterministically, so the same name always maps to the
        // same stored entry and lookups still work; values are encrypted with AES256_GCM.
        EncryptedSharedPreferences.create(
            context,
            prefsName,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    // Cached identity keypairs — access is guarded by identityMutex.
    private var identityKeyPair: FfiKeyPair? = null
    /**
     * The signing pair can still be null after the identity pair is cached;
     * getOrCreateSigningKeyPairLocked fills it on demand.
     */
    private var signingKeyPair: FfiSigningKeyPair? = null
    /**
     * Kotlin's Mutex is not reentrant. Code already inside withLock must call the Locked helpers,
     * not getIdentityKeyPair, or it will suspend forever waiting on itself.
     */
    private val identityMutex = Mutex()

    /**
     * The result is ignored here. A failed load only shows up later, through initialize returning
     * -1 or a native call failing.
     */
    init {
        loadLibrary()
    }

    /**
     * Raw bytes of both pairs, in the shape getIdentityKeyPairData returns and restoreIdentity
     * accepts. As a data class over arrays, equals compares array references, not contents.
     */
    data class IdentityKeyPairData(
        val publicKey: ByteArray,
        val privateKey: ByteArray,
        val signingPublicKey: ByteArray,
        val signingPrivateKey: ByteArray
    )

    /**
     * Four one-way keys. The selectors map a role to a direction, so one side's send key is the
     * other side's receive key: audioSendKey(true) on the caller and audioReceiveKey(false) on the
     * callee both return callerToCalleeAudioKey.
     */
    data class CallMediaKeys(
        val callerToCalleeAudioKey: ByteArray,
        val calleeToCallerAudioKey: ByteArray,
        val callerToCalleeVideoKey: ByteArray,
        val calleeToCallerVideoKey: ByteArray
    ) {
        fun audioReceiveKey(isCaller: Boolean): ByteArray =
            if (isCaller) calleeToCallerAudioKey else callerToCalleeAudioKey

        fun audioSendKey(isCaller: Boolean): ByteArray =
            if (isCaller) callerToCalleeAudioKey else calleeToCallerAudioKey

        fun videoReceiveKey(isCaller: Boolean): ByteArray =
            if (isCaller) calleeToCallerVideoKey else callerToCalleeVideoKey

        fun videoSendKey(isCaller: Boolean): ByteArray =
            if (isCaller) callerToCalleeVideoKey else calleeToCallerVideoKey
    }

    /**
     * Built only by parseOpenedSealedInbox, where both sender keys are cut as 32-byte slices.
     */
    data class SealedInboxMessage(
        val senderPublicKey: ByteArray,
        val senderSigningPublicKey: ByteArray,
        val messageId: String,
        val envelope: ByteArray
    )

    /**
     * Returns -1 when the native library cannot be loaded; otherwise it passes on the exit code
     * from initLibrary unchanged.
     */
    suspend fun initialize(): Int = withContext(Dispatchers.IO) {
        if (!loadLibrary()) {
            Log.e(TAG, "Cannot initialize — native library not available")
            return@withContext -1
        }
        val result = Xentrop.initLibrary()
        Log.i(TAG, "xentrop-core v${Xentrop.version()} initialized (exit=$result)")
        return@withContext result
    }

    /**
     * The identity pair is fetched under the mutex, and the native call then runs outside it. The
     * inner directEncrypt call resolves to the imported native function, because its arguments do
     * not fit this member. Null comes back when there is no identity or when the native side
     * throws uniffi.xentrop.Exception; other exceptions propagate.
     */
    suspend fun directEncrypt(theirPublicKey: ByteArray, plaintext: ByteArray): ByteArray? = withContext(Dispatchers.IO) {
        val identity = getIdentityKeyPair()
        if (identity == null) {
            Log.e(TAG, "No identity available for direct encrypt")
            return@withContext null
        }
        try {
            val result = directEncrypt(
                identity,
                FfiPublicKey.fromBytes(theirPublicKey.toUByteList()),
                plaintext.toUByteList()
            )
            Log.d(TAG, "Direct encrypted ${plaintext.size} bytes -> ${result.size} bytes")
            return@withContext result.toByteArrayCompat()
        } catch (e: uniffi.xentrop.Exception) {
            Log.e(TAG, "Direct encryption failed: ${e.message}")
            return@withContext null
        }
    }

    /**
     * Mirrors directEncrypt with the imported native decrypt and the same null rules.
     */
    suspend fun directDecrypt(theirPublicKey: ByteArray, encrypted: ByteArray): ByteArray? = withContext(Dispatchers.IO) {
        val identity = getIdentityKeyPair()
        if (identity == null) {
            Log.e(TAG, "No identity available for direct decrypt")
            return@withContext null
        }
        try {
            val result = directDecrypt(
                identity,
                FfiPublicKey.fromBytes(theirPublicKey.toUByteList()),
                encrypted.toUByteList()
            )
            Log.d(TAG, "Direct decrypted ${encrypted.size} bytes -> ${result.size} bytes")
            return@withContext result.toByteArrayCompat()
        } catch (e: uniffi.xentrop.Exception) {
            Log.e(TAG, "Direct decryption failed: ${e.message}")
            return@withContext null
        }
    }

    /**
     * The epoch goes through toULong, so a negative epoch wraps around; for example, -1 becomes
     * 18446744073709551615.
     */
    suspend fun deriveDirectMailbox(theirPublicKey: ByteArray, epoch: Long): String? = withContext(Dispatchers.IO) {
        val identity = getIdentityKeyPair()
        if (identity == null) {
            Log.e(TAG, "No identity available for mailbox derivation")
            return@withContext null
        }
        try {
            val mailbox = deriveSharedMailbox(
                identity,
                FfiPublicKey.fromBytes(theirPublicKey.toUByteList()),
                epoch.toULong()
            )
            Log.d(TAG, "Derived direct mailbox: $mailbox for epoch $epoch")
            return@withContext mailbox
        } catch (e: uniffi.xentrop.Exception) {
            Log.e(TAG, "Mailbox derivation failed: ${e.message}")
            return@withContext null
        }
    }

    /**
     * Checks only that the two identity entries are present. It does not check the signing entries
     * or whether the values parse, so true does not guarantee getIdentityKeyPair returns a pair.
     */
    suspend fun hasIdentity(): Boolean = withContext(Dispatchers.IO) {
        securePrefs.contains(KEY_IDENTITY_PUBLIC) && securePrefs.contains(KEY_IDENTITY_PRIVATE)
    }

    /**
     * Replaces any current identity and signing pair without checking for one first, writing all
     * four entries in a single commit. The previous_identity_* entries are left untouched.
     */
    suspend fun generateIdentity(): ByteArray? = withContext(Dispatchers.IO) {
        identityMutex.withLock {
            val keyPair = FfiKeyPair.generate()
            val newSigningKeyPair = FfiSigningKeyPair.generate()
            val publicKey = keyPair.publicKeyByteArray()
            val privateKey = keyPair.privateKeyByteArray()
            val signingPublicKey = newSigningKeyPair.verifyingKeyByteArray()
            val signingPrivateKey = newSigningKeyPair.privateKeyByteArray()

            securePrefs.edit()
                .putString(KEY_IDENTITY_PUBLIC, Base64.encodeToString(publicKey, Base64.NO_WRAP))
                .putString(KEY_IDENTITY_PRIVATE, Base64.encodeToString(privateKey, Base64.NO_WRAP))
                .putString(KEY_SIGNING_PUBLIC, Base64.encodeToString(signingPublicKey, Base64.NO_WRAP))
                .putString(KEY_SIGNING_PRIVATE, Base64.encodeToString(signingPrivateKey, Base64.NO_WRAP))
                .commit()

            identityKeyPair = keyPair
            signingKeyPair = newSigningKeyPair
            // publicKeyBase64 is used here only for a 16-character log prefix.
            Log.i(TAG, "Generated new identity: ${keyPair.publicKeyBase64().take(16)}...")
            return@withContext publicKey
        }
    }

    /** Rotate the identity encryption key while keeping the signing key.
     *  Returns (newPublicKey, signedPayload) where signedPayload is
     *  (oldPublicKey || newPublicKey || signingPublicKey) followed by its signature
     *  made with the signing key. The old key pair is kept under "previous_identity_*".
     */
    suspend fun rotateIdentity(): Pair<ByteArray, ByteArray>? = withContext(Dispatchers.IO) {
        // Returns null before writing anything when no identity can be loaded or no signing pair
        // is available. Getting the signing pair may itself generate and persist a new one.
        identityMutex.withLock {
            val oldKeyPair = loadIdentityKeyPairLocked() ?: return@withContext null
            val signingKp = getOrCreateSigningKeyPairLocked() ?: return@withContext null

            val oldPub = oldKeyPair.publicKeyByteArray()
            val oldPriv = oldKeyPair.privateKeyByteArray()
            // The old pair is committed before the new one is generated. Each rotation overwrites
            // these entries, so only the most recently replaced pair is kept.
            securePrefs.edit()
                .putString("previous_identity_public", Base64.encodeToString(oldPub, Base64.NO_WRAP))
                .putString("previous_identity_private", Base64.encodeToString(oldPriv, Base64.NO_WRAP))
                .commit()

            val newKeyPair = FfiKeyPair.generate()
            val newPub = newKeyPair.publicKeyByteArray()
            val newPriv = newKeyPair.privateKeyByteArray()
            // Only the two identity entries change here; the signing entries and the signing cache
            // stay as they are.
            securePrefs.edit()
                .putString(KEY_IDENTITY_PUBLIC, Base64.encodeToString(newPub, Base64.NO_WRAP))
                .putString(KEY_IDENTITY_PRIVATE, Base64.encodeToString(newPriv, Base64.NO_WRAP))
                .commit()
            identityKeyPair = newKeyPair

            val signingPub = signingKp.verifyingKeyByteArray()
            // If each key is 32 bytes, as parseOpenedSealedInbox assumes for sender keys, the
            // signed payload is 96 bytes and the signature is appended starting at offset 96.
            val signingPayload = oldPub + newPub + signingPub
            val signature = signingKp.sign(signingPayload.toUByteList()).toByteArrayCompat()

            val signingPayloadWithSig = signingPayload + signature

            Log.i(TAG, "Identity rotated: old=${Base64.encodeToString(oldPub, Base64.NO_WRAP).take(12)}, new=${Base64.encodeToString(newPub, Base64.NO_WRAP).take(12)}")
            return@withContext Pair(newPub, signingPayloadWithSig)
        }
    }

    /**
     * Reads preferences directly, without the mutex or the cache, so it returns whatever value was
     * last committed.
     */
    suspend fun getPublicKey(): ByteArray? = withContext(Dispatchers.IO) {
        return@withContext securePrefs.getString(KEY_IDENTITY_PUBLIC, null)?.let {
            Base64.decode(it, Base64.NO_WRAP)
        }
    }

    /**
     * Returns null if either identity entry is missing. As a side effect it may create and persist
     * a signing pair when none is stored.
     */
    suspend fun getIdentityKeyPairData(): IdentityKeyPairData? = withContext(Dispatchers.IO) {
        identityMutex.withLock {
            val publicKey = securePrefs.getString(KEY_IDENTITY_PUBLIC, null) ?: return@withContext null
            val privateKey = securePrefs.getString(KEY_IDENTITY_PRIVATE, null) ?: return@withContext null
            val signingKp = getOrCreateSigningKeyPairLocked() ?: return@withContext null
            return@withContext IdentityKeyPairData(
                publicKey = Base64.decode(publicKey, Base64.NO_WRAP),
                privateKey = Base64.decode(privateKey, Base64.NO_WRAP),
                signingPublicKey = signingKp.verifyingKeyByteArray(),
                signingPrivateKey = signingKp.privateKeyByteArray()
            )
        }
    }

    /**
     * Both IllegalArgumentException checks run before any write, so a rejected restore leaves the
     * preferences and the caches unchanged.
     */
    suspend fun restoreIdentity(
        privateKey: ByteArray,
        publicKey: ByteArray,
        signingPrivateKey: ByteArray? = null,
        signingPublicKey: ByteArray? = null
    ): Int = withContext(Dispatchers.IO) {
        identityMutex.withLock {
            if (signingPrivateKey == null || signingPrivateKey.isEmpty()) {
                throw IllegalArgumentException("Signing private key is required to restore identity")
            }

            val restoredSigningKeyPair = FfiSigningKeyPair.fromPrivateKey(signingPrivateKey.toUByteList())
            val derivedSigningPublicKey = restoredSigningKeyPair.verifyingKeyByteArray()
            if (signingPublicKey != null && !derivedSigningPublicKey.contentEquals(signingPublicKey)) {
                throw IllegalArgumentException("Signing public key does not match signing private key")
            }

            // The identity pair is built before the new values are committed. If that build
            // throws, the prefs and the cached pairs stay as they were, and the exception is
            // rethrown.
            try {
                val keyPair = FfiKeyPair.fromPrivateAndPublicKey(privateKey.toUByteList(), publicKey.toUByteList())
                securePrefs.edit()
                    .putString(KEY_IDENTITY_PUBLIC, Base64.encodeToString(publicKey, Base64.NO_WRAP))
                    .putString(KEY_IDENTITY_PRIVATE, Base64.encodeToString(privateKey, Base64.NO_WRAP))
                    .putString(KEY_SIGNING_PUBLIC, Base64.encodeToString(derivedSigningPublicKey, Base64.NO_WRAP))
                    .putString(KEY_SIGNING_PRIVATE, Base64.encodeToString(restoredSigningKeyPair.privateKeyByteArray(), Base64.NO_WRAP))
                    .commit()
                identityKeyPair = keyPair
                signingKeyPair = restoredSigningKeyPair
                // The function's Int result is the value Log.i returns, not a status code defined
                // by this class.
                return@withContext Log.i(TAG, "Identity restored from transfer")
            } catch (e: uniffi.xentrop.Exception) {
                Log.e(TAG, "Failed to restore identity: ${e.message}")
                throw e
            }
        }
    }

    /**
     * Takes the mutex itself and does not switch dispatchers, so on the first call the preference
     * decryption runs on the caller's dispatcher.
     */
    internal suspend fun getIdentityKeyPair(): FfiKeyPair? {
        identityMutex.withLock {
            return loadIdentityKeyPairLocked()
        }
    }

    /**
     * The caller must hold identityMutex. A cached pair is returned at once; otherwise both
     * entries are decoded and rebuilt into a pair. A native failure yields null and is not cached,
     * so the next call retries. Base64.decode throws IllegalArgumentException on malformed text,
     * and that is not caught here.
     */
    private fun loadIdentityKeyPairLocked(): FfiKeyPair? {
        identityKeyPair?.let { return it }
        val privateKey = securePrefs.getString(KEY_IDENTITY_PRIVATE, null) ?: return null
        val publicKey = securePrefs.getString(KEY_IDENTITY_PUBLIC, null) ?: return null

        val privateBytes = Base64.decode(privateKey, Base64.NO_WRAP)
        val publicBytes = Base64.decode(publicKey, Base64.NO_WRAP)

        return try {
            val keyPair = FfiKeyPair.fromPrivateAndPublicKey(privateBytes.toUByteList(), publicBytes.toUByteList())
            identityKeyPair = keyPair
            keyPair
        } catch (e: uniffi.xentrop.Exception) {
            Log.e(TAG, "Failed to load identity: ${e.message}")
            null
        }
    }

    /**
     * Lookup order is the cache, then the stored pair, then a fresh pair. A stored pair is
     * accepted only when the public key derived from the private key equals the stored one. When
     * both entries exist but fail that check or fail to load, the function returns null and does
     * not generate a replacement.
     */
    private fun getOrCreateSigningKeyPairLocked(): FfiSigningKeyPair? {
        signingKeyPair?.let { return it }

        val privateKey = securePrefs.getString(KEY_SIGNING_PRIVATE, null)
        val publicKey = securePrefs.getString(KEY_SIGNING_PUBLIC, null)
        if (privateKey != null && publicKey != null) {
            val privateBytes = Base64.decode(privateKey, Base64.NO_WRAP)
            val publicBytes = Base64.decode(publicKey, Base64.NO_WRAP)

            return try {
                val keyPair = FfiSigningKeyPair.fromPrivateKey(privateBytes.toUByteList())
                val derivedPublicKey = keyPair.verifyingKeyByteArray()
                if (!derivedPublicKey.contentEquals(publicBytes)) {
                    Log.e(TAG, "Stored signing public key does not match private key")
                    null
                } else {
                    signingKeyPair = keyPair
                    keyPair
                }
            } catch (e: uniffi.xentrop.Exception) {
                Log.e(TAG, "Failed to load signing identity: ${e.message}")
                null
            }
        }

        // Reached only when one or both signing entries are missing; the new pair overwrites both.
        val keyPair = FfiSigningKeyPair.generate()
        val saved = securePrefs.edit()
            .putString(KEY_SIGNING_PUBLIC, Base64.encodeToString(keyPair.verifyingKeyByteArray(), Base64.NO_WRAP))
            .putString(KEY_SIGNING_PRIVATE, Base64.encodeToString(keyPair.privateKeyByteArray(), Base64.NO_WRAP))
            .commit()

        // A failed commit returns null and leaves the cache empty, so the next call generates yet
        // another pair.
        if (!saved) {
            Log.e(TAG, "Failed to persist generated signing identity")
            return null
        }

        signingKeyPair = keyPair
        return keyPair
    }

    /**
     * Can create and persist a signing pair when none is stored.
     */
    suspend fun getSigningPublicKey(): ByteArray? = withContext(Dispatchers.IO) {
        identityMutex.withLock {
            return@withContext getOrCreateSigningKeyPairLocked()?.verifyingKeyByteArray()
        }
    }

    /**
     * Signs with the signing pair, not the identity encryption pair. Returns null when that pair
     * is unavailable or signing throws.
     */
    suspend fun signWithIdentity(message: ByteArray): ByteArray? = withContext(Dispatchers.IO) {
        identityMutex.withLock {
            return@withContext try {
                getOrCreateSigningKeyPairLocked()?.sign(message.toUByteList())?.toByteArrayCompat()
            } catch (e: uniffi.xentrop.Exception) {
                Log.e(TAG, "Identity signing failed: ${e.message}")
                null
            }
        }
    }

    /**
     * The mutex stays held through the native seal call, because both pairs come from the Locked
     * helpers. Returns null when either pair is unavailable.
     */
    suspend fun sealInboxMessage(
        recipientPublicKey: ByteArray,
        messageId: String,
        envelope: ByteArray
    ): ByteArray? = withContext(Dispatchers.IO) {
        identityMutex.withLock {
            return@withContext try {
                val identity = loadIdentityKeyPairLocked() ?: return@withContext null
                val signingIdentity = getOrCreateSigningKeyPairLocked() ?: return@withContext null
                inboxSealEncrypt(
                    identity,
                    signingIdentity,
                    FfiPublicKey.fromBytes(recipientPublicKey.toUByteList()),
                    messageId,
                    envelope.toUByteList()
                ).toByteArrayCompat()
            } catch (e: uniffi.xentrop.Exception) {
                Log.e(TAG, "Sealed inbox encrypt failed: ${e.message}")
                null
            }
        }
    }

    /**
     * A blob that decrypts but does not parse also yields null, so callers cannot tell a decrypt
     * failure from a layout failure.
     */
    suspend fun openSealedInboxMessage(sealedBlob: ByteArray): SealedInboxMessage? = withContext(Dispatchers.IO) {
        identityMutex.withLock {
            return@withContext try {
                val identity = loadIdentityKeyPairLocked() ?: return@withContext null
                val opened = inboxSealDecrypt(identity, sealedBlob.toUByteList()).toByteArrayCompat()
                parseOpenedSealedInbox(opened)
            } catch (e: uniffi.xentrop.Exception) {
                Log.e(TAG, "Sealed inbox decrypt failed: ${e.message}")
                null
            }
        }
    }

    /**
     * Layout: bytes 0–31 are the sender key, bytes 32–63 the sender signing key, and bytes 64–65 a
     * big-endian message-id length. The UTF-8 id follows, then a 4-byte big-endian envelope
     * length, then the envelope. The minimum of 70 bytes is 66 plus an empty id plus the 4-byte
     * length.
     */
    private fun parseOpenedSealedInbox(opened: ByteArray): SealedInboxMessage? {
        if (opened.size < 70) return null
        val senderPublicKey = opened.copyOfRange(0, 32)
        val senderSigningPublicKey = opened.copyOfRange(32, 64)
        // Masking with 0xFF keeps each byte unsigned. For example, bytes 0x01 and 0x02 give a
        // length of 258.
        val messageIdLength = ((opened[64].toInt() and 0xFF) shl 8) or (opened[65].toInt() and 0xFF)
        val messageIdStart = 66
        val messageIdEnd = messageIdStart + messageIdLength
        // Makes sure the id and the four length bytes after it lie inside the array before they
        // are read.
        if (opened.size < messageIdEnd + 4) return null
        // Java's String constructor replaces malformed UTF-8 with replacement characters instead
        // of failing.
        val messageId = String(opened, messageIdStart, messageIdLength, Charsets.UTF_8)
        val envelopeLength =
            ((opened[messageIdEnd].toInt() and 0xFF) shl 24) or
            ((opened[messageIdEnd + 1].toInt() and 0xFF) shl 16) or
            ((opened[messageIdEnd + 2].toInt() and 0xFF) shl 8) or
            (opened[messageIdEnd + 3].toInt() and 0xFF)
        // A top length byte of 0x80 or more makes the Int negative. The envelope must end exactly
        // at the end of the array, so trailing bytes reject the blob. For example, a 3-byte id and
        // a 10-byte envelope need exactly 66+3+4+10 = 83 bytes.
        if (envelopeLength < 0 || opened.size != messageIdEnd + 4 + envelopeLength) return null
        val envelope = opened.copyOfRange(messageIdEnd + 4, messageIdEnd + 4 + envelopeLength)

        return SealedInboxMessage(
            senderPublicKey = senderPublicKey,
            senderSigningPublicKey = senderSigningPublicKey,
            messageId = messageId,
            envelope = envelope
        )
    }

    /**
     * Each key is SHA-256 over rootSecret, callerPublicKey, calleePublicKey and
     * "|label|xentrop-call|callId", which gives 32 bytes. Both sides must pass the keys in
     * caller-then-callee order, not own-then-peer, to arrive at the same four keys. This does not
     * touch the identity or the mutex.
     */
    suspend fun deriveCallMediaKeys(
        rootSecret: ByteArray,
        callId: String,
        callerPublicKey: ByteArray,
        calleePublicKey: ByteArray
    ): CallMediaKeys? = withContext(Dispatchers.IO) {
        try {
            val info = "xentrop-call|$callId"
            val ikm = rootSecret + callerPublicKey + calleePublicKey
            // digest() resets the instance after each call, so the four sequential derivations do
            // not affect one another. The instance is local to this call.
            val digest = MessageDigest.getInstance("SHA-256")

            fun deriveLabeled(label: String): ByteArray =
                digest.digest(ikm + "|$label|$info".toByteArray(Charsets.UTF_8))

            return@withContext CallMediaKeys(
                callerToCalleeAudioKey = deriveLabeled("caller->callee:audio"),
                calleeToCallerAudioKey = deriveLabeled("callee->caller:audio"),
                callerToCalleeVideoKey = deriveLabeled("caller->callee:video"),
                calleeToCallerVideoKey = deriveLabeled("callee->caller:video")
            )
        } catch (e: Exception) {
            Log.e(TAG, "deriveCallMediaKeys failed: ${e.message}")
            null
        }
    }

    /**
     * Hashes the UTF-8 text of the epoch-0 mailbox string followed by "xentrop-audio:callId" with
     * SHA-256. Every Exception is caught and turned into null.
     */
    suspend fun deriveAudioKey(contactPublicKey: ByteArray, callId: String): ByteArray? = withContext(Dispatchers.IO) {
        val identity = getIdentityKeyPair() ?: return@withContext null
        try {
            val shared = deriveSharedMailbox(
                identity,
                FfiPublicKey.fromBytes(contactPublicKey.toUByteList()),
                0UL
            ).toByteArray(Charsets.UTF_8)

            val material = shared + ("xentrop-audio:$callId").toByteArray(Charsets.UTF_8)
            return@withContext MessageDigest.getInstance("SHA-256").digest(material)
        } catch (e: Exception) {
            Log.e(TAG, "deriveAudioKey failed: ${e.message}")
            return@withContext null
        }
    }

    /**
     * Closes the native handle of the cached identity pair, drops both cached references and
     * removes every stored entry.
     */
    suspend fun clearIdentity(): Int = withContext(Dispatchers.IO) {
        identityMutex.withLock {
            identityKeyPair?.close()
            identityKeyPair = null
            signingKeyPair = null
            // Removes every entry in this prefs file, including the signing keys and the
            // previous_identity_* entries. apply() writes asynchronously, and this runs while the
            // mutex is held.
            securePrefs.edit().clear().apply()
        }
        // Runs after the mutex is released; the returned Int is the value Log.i returns.
        return@withContext Log.i(TAG, "Identity cleared")
    }

    /**
     * Uses no stored identity, so it can derive a mailbox from any public key. It does not switch
     * dispatchers.
     */
    suspend fun deriveHandshakeMailbox(publicKey: ByteArray): String {
        return try {
            val derived = Xentrop.deriveKey(
                publicKey,
                "xentrop-handshake".toByteArray(Charsets.UTF_8),
                "handshake-mailbox".toByteArray(Charsets.UTF_8),
                16u
            )
            // Each element of the 16-element result is formatted as two lowercase hex digits.
            derived.joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            // Fallback hash if key derivation fails
            val hash = MessageDigest.getInstance("SHA-256").digest(
                publicKey + "handshake".toByteArray()
            ).take(16).toByteArray()
            // Kotlin's toByteArray() defaults to UTF-8. The first 16 bytes of the SHA-256 hash
            // become 32 hex characters; for example, byte 0x0a becomes "0a".
            hash.joinToString("") { "%02x".format(it) }
        }
    }

    /**
     * Returns null when no public key is stored.
     */
    suspend fun getMyHandshakeMailbox(): String? {
        val publicKey = getPublicKey() ?: return null
        return deriveHandshakeMailbox(publicKey)
    }

    /**
     * Derive the saved-messages mailbox for the given epoch from our own public key:
     *   deriveKey(myPublicKey, "xentrop-saved", "saved_messages{epoch}", 16) as lowercase hex
     */
    suspend fun deriveSavedMessagesMailbox(epoch: Long): String? = withContext(Dispatchers.IO) {
        // The epoch is appended in decimal with no separator; for example, 42 gives the info
        // string "saved_messages42". Only uniffi.xentrop.Exception is caught.
        val myPublicKey = getPublicKey()
        if (myPublicKey == null) return@withContext null

        return@withContext try {
            val infoData = "saved_messages${epoch}".toByteArray(Charsets.UTF_8)
            val saltData = "xentrop-saved".toByteArray(Charsets.UTF_8)

            val derived = Xentrop.deriveKey(
                myPublicKey,
                saltData,
                infoData,
                16u
            )

            val mailbox = derived.joinToString("") { "%02x".format(it) }

            Log.d(TAG, "📬 deriveSavedMessagesMailbox: epoch=$epoch, mailbox=$mailbox")
            mailbox
        } catch (e: uniffi.xentrop.Exception) {
            Log.e(TAG, "Failed to derive saved messages mailbox: ${e.message}")
            null
        }
    }

    /**
     * Returns "unknown" when the native call throws an Exception.
     */
    fun getVersion(): String {
        return try { Xentrop.version() } catch (e: Exception) { "unknown" }
    }

    /**
     * Returns 0 when the native call throws an Exception.
     */
    fun getProtocolVersion(): Int {
        return try { Xentrop.protocolVersion().toInt() } catch (e: Exception) { 0 }
    }

    /**
     * The length is passed to native code through toUInt. If that call throws an Exception, a new
     * SecureRandom fills an array of the same length.
     */
    fun randomBytes(length: Int): ByteArray {
        return try {
            Xentrop.randomBytes(length.toUInt()).toByteArrayCompat()
        } catch (e: Exception) {
            SecureRandom().let { rng ->
                ByteArray(length).also { rng.nextBytes(it) }
            }
        }
    }
}
