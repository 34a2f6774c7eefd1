package com.miravo.xentrop.service.call

import android.util.Base64
import android.util.Log
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.data.entity.OutboxEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.UUID

/**
 * Handles sending of call signaling.
 * Signals are small, encrypted via DirectCrypto, and sent through the call server
 * or the relay using the contact's mailboxes.
 *
 * Features:
 * - Crypto preparation before ringing (pre-caches keys/mailboxes)
 * - Reliable delivery for critical signals (offer, answer, hangup)
 * - Ephemeral delivery for high-frequency signals (ICE candidates)
 * - Retry with backoff for critical signals
 */
class CallSignaling {
    
    companion object {
        private const val TAG = "CallSignaling"
        
        // Signal types
        const val SIGNAL_OFFER = "call_offer"
        const val SIGNAL_ANSWER = "call_answer"
        const val SIGNAL_ICE = "call_ice"
        const val SIGNAL_ICE_BATCH = "call_ice_batch"
        const val SIGNAL_HEARTBEAT = "call_heartbeat"
        const val SIGNAL_HANGUP = "call_hangup"
        const val SIGNAL_REJECT = "call_reject"
        const val SIGNAL_BUSY = "call_busy"
    }
    
    /**
     * The app instance is captured once at construction. The database and directCrypto getters
     * read it again on every access.
     */
    private val app = XentropApp.instance
    private val database get() = app.database
    private val directCrypto get() = app.messagingService.directCrypto
    
    // Cached crypto data (pre-resolved before ringing for instant sends)
    private var cachedContactPubKey: ByteArray? = null
    private var cachedInboxMailbox: String? = null
    private var cachedSharedMailbox: String? = null
    private var cachedRelayId: String? = null
    private var cachedSenderName: String? = null
    private var cachedRecipientCallMailbox: String? = null
    
    /** Pre-resolve all crypto material for a contact before ringing */
    suspend fun prepareForCall(conversationId: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val conv = database.conversationDao().getConversation(conversationId)
                ?: return@withContext false
            // Saved-messages conversations have no contact to call.
            if (conv.isSavedMessages) return@withContext false
            val contactId = conv.contactId ?: return@withContext false
            
            val contactPubKey = directCrypto.getContactPublicKey(conversationId)
                ?: return@withContext false
            
            // These fields stay set even if a later step throws and false is returned.
            cachedContactPubKey = contactPubKey
            cachedInboxMailbox = directCrypto.deriveInboxMailbox(contactPubKey)
            cachedSharedMailbox = directCrypto.deriveMailbox(contactPubKey)
            
            val contact = database.contactDao().getContact(contactId)
            // relayId may be null when the contact row is missing. It is passed to storeBlob
            // unchanged.
            cachedRelayId = contact?.relayId
            
            cachedSenderName = app.preferences.userDisplayName.first()
            
            // Cache recipient's call mailbox for fast-path delivery via call server
            cachedRecipientCallMailbox = directCrypto.deriveCallMailbox(contactPubKey)
            
            // Ensure call server connection is up for fast path
            if (!app.callRealtimeConnection.isConnected()) {
                // Without our own call mailbox no connection is attempted, and sends rely on the
                // relay path.
                val myCallMailbox = directCrypto.getMyCallMailbox()
                if (myCallMailbox != null) {
                    app.callRealtimeConnection.connect(myCallMailbox)
                }
            }
            
            // Wait briefly for the call server to be relay-ready so the fast path is available
            // at the time call_offer is sent. Timeout = 2.5 s.
            app.callRealtimeConnection.awaitRelayReady(timeoutMs = 2500)
            
            Log.w(TAG, "Crypto prepared for call (callMailbox=${cachedRecipientCallMailbox != null})")
            true
        } catch (e: Exception) {
            Log.e(TAG, "prepareForCall failed: ${e.message}")
            false
        }
    }
    
    /** Send a critical signal reliably (offer, answer, hangup, reject, busy) with outbox persist; other signals go out with retry */
    suspend fun sendCritical(signal: JSONObject, processOutboxNow: Boolean = true): Result<Unit> = withContext(Dispatchers.IO) {
        val type = signal.optString("type")
        // Only these five types are persisted to the outbox. Any other type goes through
        // sendDirect with 3 attempts and a 600 ms base delay, waiting 600 ms, then 1200 ms.
        val isCritical = type == SIGNAL_OFFER || type == SIGNAL_ANSWER ||
                type == SIGNAL_HANGUP || type == SIGNAL_REJECT || type == SIGNAL_BUSY
        
        if (!isCritical) {
            return@withContext sendDirect(signal, retries = 3, retryDelayMs = 600, addProfile = true)
        }
        
        // Without a prior successful prepareForCall, critical signals fail here before anything is
        // written to the outbox.
        val contactPubKey = cachedContactPubKey
            ?: return@withContext Result.failure(Exception("Call crypto not prepared"))
        
        // Persist critical signal to outbox for store-and-forward delivery
        val signalPayload = JSONObject().apply {
            put("type", "call_signal")
            put("signal", signal)
            put("timestamp", System.currentTimeMillis())
            cachedSenderName?.let { put("sender_name", it) }
        }
        
        // The "cs_" prefix is how cleanupStaleSignals recognises call signals, so it must stay in
        // step with that check.
        val signalId = "cs_${UUID.randomUUID()}"
        val plaintextBytes = signalPayload.toString().toByteArray(Charsets.UTF_8)
        val ciphertext = directCrypto.encrypt(contactPubKey, plaintextBytes)
            ?: return@withContext Result.failure(Exception("Encryption failed"))
        
        // With no inbox mailbox cached, the outbox row simply has no sealed copy. If a mailbox
        // exists but sealing fails, the whole send fails before anything is persisted.
        val sealedInbox = cachedInboxMailbox?.let {
            directCrypto.sealInboxMessage(contactPubKey, signalId, plaintextBytes)
                ?: return@withContext Result.failure(Exception("Sealed inbox encryption failed"))
        }
        
        // Persist to outbox — will be delivered by MessagingService even if this call ends
        val outboxEntity = OutboxEntity(
            id = signalId,
            inboxBlob = sealedInbox,
            inboxMailbox = cachedInboxMailbox,
            sharedBlob = ciphertext,
            sharedMailbox = cachedSharedMailbox,
            relayId = cachedRelayId,
            retryCount = 0,
            createdAt = System.currentTimeMillis()
        )
        // The row is inserted before the fast path runs, so outbox delivery goes ahead whether or
        // not the call server send succeeds. The recipient may therefore receive the same signal
        // twice.
        database.outboxDao().insert(outboxEntity)
        Log.w(TAG, "$type persisted to outbox: ${signalId.take(12)}")
        
        // NO_WRAP keeps the Base64 text on a single line, with no line breaks added.
        val dataB64 = Base64.encodeToString(ciphertext, Base64.NO_WRAP)
        
        // Fast path: also send via call server (best-effort duplication)
        val callServerMailbox = cachedRecipientCallMailbox
        if (callServerMailbox != null && app.callRealtimeConnection.isConnected()) {
            if (app.callRealtimeConnection.send(callServerMailbox, dataB64)) {
                Log.w(TAG, "$type also sent via call server (fast path)")
            }
        }
        
        // Trigger outbox processing right away
        if (processOutboxNow) {
            // Passing false leaves delivery to the next outbox run, so the caller can trigger it
            // later itself.
            app.messagingService.outboxManager.processNow()
        }
        
        Result.success(Unit)
    }
    
    /** Send ICE candidate fire-and-forget (no retry, no outbox, no sender profile) */
    suspend fun sendEphemeral(signal: JSONObject): Result<Unit> = sendDirect(signal, retries = 1, retryDelayMs = 0, addProfile = false)
    
    /** Send heartbeat via call server only (ephemeral, no retry, no outbox) */
    suspend fun sendHeartbeat(signal: JSONObject): Result<Unit> = withContext(Dispatchers.IO) {
        // Heartbeats never fall back to the relay. A missing mailbox or a dropped connection is
        // reported as a failure.
        val contactPubKey = cachedContactPubKey ?: return@withContext Result.failure(Exception("Call crypto not prepared"))
        val callServerMailbox = cachedRecipientCallMailbox ?: return@withContext Result.failure(Exception("Call mailbox not prepared"))
        if (!app.callRealtimeConnection.isConnected()) {
            return@withContext Result.failure(Exception("Call server not connected"))
        }
        
        val payload = JSONObject().apply {
            put("type", "call_signal")
            put("signal", signal)
            put("timestamp", System.currentTimeMillis())
        }
        
        val plaintext = payload.toString().toByteArray(Charsets.UTF_8)
        val ciphertext = directCrypto.encrypt(contactPubKey, plaintext)
            ?: return@withContext Result.failure(Exception("Encryption failed"))
        
        val dataB64 = Base64.encodeToString(ciphertext, Base64.NO_WRAP)
        if (app.callRealtimeConnection.send(callServerMailbox, dataB64)) {
            Result.success(Unit)
        } else {
            Result.failure(Exception("Heartbeat send failed"))
        }
    }
    
    /** Send a signal with retry */
    suspend fun sendWithRetry(signal: JSONObject): Result<Unit> = sendDirect(signal, retries = 3, retryDelayMs = 400, addProfile = false)
    
    /** Remove stale call signals from the outbox (older than 60 seconds) */
    suspend fun cleanupStaleSignals() = withContext(Dispatchers.IO) {
        val cutoff = System.currentTimeMillis() - 60_000
        val pending = database.outboxDao().getPendingMessages()
        for (msg in pending) {
            // Only pending outbox rows are checked. For example, a call signal created 61 s ago is
            // deleted, and one created 59 s ago is kept.
            if (msg.id.startsWith("cs_") && msg.createdAt < cutoff) {
                database.outboxDao().delete(msg.id)
                Log.d(TAG, "Cleaned stale call signal: ${msg.id.take(12)}")
            }
        }
    }
    
    private suspend fun sendDirect(
        signal: JSONObject,
        retries: Int,
        retryDelayMs: Long,
        addProfile: Boolean
    ): Result<Unit> = withContext(Dispatchers.IO) {
        val contactPubKey = cachedContactPubKey
            ?: return@withContext Result.failure(Exception("Call crypto not prepared"))
        
        val signalType = signal.optString("type")
        
        val payload = JSONObject().apply {
            put("type", "call_signal")
            put("signal", signal)
            put("timestamp", System.currentTimeMillis())
            // The sender name is only attached when addProfile is set, which is true for
            // non-critical sends routed through sendCritical.
            if (addProfile) cachedSenderName?.let { put("sender_name", it) }
        }
        
        val plaintextBytes = payload.toString().toByteArray(Charsets.UTF_8)
        val ciphertext = directCrypto.encrypt(contactPubKey, plaintextBytes)
            ?: return@withContext Result.failure(Exception("Encryption failed"))
        
        val dataB64 = Base64.encodeToString(ciphertext, Base64.NO_WRAP)
        
        // Fast path: send the encrypted blob via the call server
        val callServerMailbox = cachedRecipientCallMailbox
        // A successful call server send returns at once and skips the relay entirely. Only a
        // missing mailbox, a lost connection or a failed send falls through to HTTP.
        if (callServerMailbox != null && app.callRealtimeConnection.isConnected()) {
            if (app.callRealtimeConnection.send(callServerMailbox, dataB64)) {
                // ICE signals are frequent, so their successful sends are not logged.
                val isEphemeral = signalType == SIGNAL_ICE || signalType == SIGNAL_ICE_BATCH
                if (!isEphemeral) Log.w(TAG, "$signalType sent via call server")
                return@withContext Result.success(Unit)
            }
            Log.w(TAG, "Call server send failed, falling back to HTTP")
        }
        
        // Sealed inbox ciphertext is computed once, before the retry loop,
        // so every attempt sends the same blob.
        val sealedInboxCipher = cachedInboxMailbox?.let { inboxMb ->
            directCrypto.sealInboxMessage(contactPubKey, "cs_${UUID.randomUUID()}", plaintextBytes)
        }
        
        val relayClient = app.relayClient
        
        // With retries = 1 there is exactly one attempt and no delay. Delays grow linearly, and
        // none follows the last attempt. For example, 3 attempts at 400 ms wait 400 ms, then 800
        // ms.
        for (attempt in 1..retries) {
            var stored = false
            
            // Try shared mailbox first
            cachedSharedMailbox?.let { mailbox ->
                try {
                    // Failures and exceptions are swallowed here so the sealed inbox path can
                    // still be tried in the same attempt.
                    relayClient.storeBlob(mailbox, ciphertext, cachedRelayId)
                        .onSuccess { stored = true }
                } catch (_: Exception) {}
            }
            
            // Fall back to sealed inbox from pre-computed cipher (stable across retries)
            if (!stored) {
                val inboxMailbox = cachedInboxMailbox
                val sealedCipher = sealedInboxCipher
                if (inboxMailbox != null && sealedCipher != null) {
                    try {
                        relayClient.storeBlob(inboxMailbox, sealedCipher, cachedRelayId)
                            .onSuccess { stored = true }
                    } catch (_: Exception) {}
                }
            }
            
            if (stored) {
                if (signalType != SIGNAL_ICE && signalType != SIGNAL_ICE_BATCH) {
                    Log.w(TAG, "$signalType sent via HTTP fallback (attempt $attempt)")
                }
                return@withContext Result.success(Unit)
            }
            
            if (attempt < retries && retryDelayMs > 0) {
                delay(retryDelayMs * attempt)
            }
        }
        
        Log.e(TAG, "$signalType failed after $retries attempts")
        Result.failure(Exception("$signalType send failed"))
    }
    
    /** Get the cached contact public key for decryption of received signals */
    fun getContactPubKey(): ByteArray? = cachedContactPubKey
    
    /** Reset cached crypto data */
    fun reset() {
        // Every send reads these fields, so clearing them makes later sends fail with "Call crypto
        // not prepared" until prepareForCall runs again.
        cachedContactPubKey = null
        cachedInboxMailbox = null
        cachedSharedMailbox = null
        cachedRelayId = null
        cachedSenderName = null
        cachedRecipientCallMailbox = null
    }
}
