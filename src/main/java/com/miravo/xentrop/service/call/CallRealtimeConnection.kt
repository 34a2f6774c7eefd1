/*
 * Keeps one WebSocket to the call server, subscribes it to a call mailbox, and passes incoming
 * JSON control messages and binary media frames to callbacks the owner sets. connect stores the
 * mailbox and opens the socket. onOpen then sends the subscription. A "welcome" reply records
 * relay and TURN settings and fires onConnected, and "delivery" messages reach onCallSignal on a
 * coroutine. Outgoing signals, bridge join/leave messages and media frames all refuse to write
 * until the socket has opened. Callbacks from a socket that is no longer the current one are
 * ignored, while a close or failure of the current socket clears it and schedules a reconnect with
 * a growing delay.
 */
package com.miravo.xentrop.service.call

import android.util.Base64
import android.util.Log
import com.miravo.xentrop.XentropApp
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

class CallRealtimeConnection {

    companion object {
        private const val TAG = "CallRealtime"
        /**
         * Base reconnect delay, multiplied by the attempt count in scheduleReconnect.
         */
        private const val RECONNECT_DELAY_MS = 2000L
        /**
         * Cap on that delay, reached from the eighth attempt on (8 × 2000 = 16000, cut to 15000).
         */
        private const val MAX_RECONNECT_DELAY_MS = 15000L
        /**
         * Interval for OkHttp's own WebSocket pings, separate from the JSON "pong" message type.
         */
        private const val PING_INTERVAL_MS = 25000L
    }

    /**
     * SupervisorJob keeps one failing child, such as a signal handler or reconnect timer, from
     * cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * The socket that counts as current; callbacks compare against it by identity to drop events
     * from replaced or dropped sockets.
     */
    private var webSocket: WebSocket? = null
    /**
     * A read timeout of 0 disables it, so an idle but open socket is not closed for lack of
     * traffic.
     */
    private val client = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(PING_INTERVAL_MS, TimeUnit.MILLISECONDS)
        .connectTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Set only in onOpen and cleared on close, failure or disconnect, from OkHttp threads; callers
     * read it from other threads.
     */
    @Volatile
    private var isConnected: Boolean = false

    fun isConnected(): Boolean = isConnected
    /**
     * Reset to 0 in onOpen, so the backoff restarts after each successful connection.
     */
    private var reconnectAttempts = 0
    private var reconnectJob: Job? = null

    /**
     * Room recorded by a bridge join that was accepted for sending; sendBridgeLeave prefers it
     * over the id it is given.
     */
    private var activeBridgeRoomId: String? = null

    // Signal callback — delivers encrypted signals from the server
    var onCallSignal: (suspend (fromMailbox: String, signalData: String) -> Unit)? = null
    /**
     * Fired when the server's "welcome" message arrives, not when the socket opens.
     */
    var onConnected: (() -> Unit)? = null
    var onDisconnected: (() -> Unit)? = null

    /**
     * Binary audio handler — called with the payload of each decoded audio frame.
     */
    var onBinaryAudio: ((ByteArray) -> Unit)? = null
    var onBinaryVideo: ((ByteArray) -> Unit)? = null

    // Relay support
    @Volatile
    var relayEnabled: Boolean = false
        /**
         * Reset to false on every connect and disconnect, so awaitRelayReady waits for a fresh
         * "welcome".
         */
        private set
    @Volatile
    var udpPort: Int = 0
        private set
    @Volatile
    var turnCredentials: TurnCredentials? = null
        /**
         * Replaced as a whole each time a message carries a "turn" object, and kept otherwise.
         */
        private set
    /**
     * Invoked only when "relay_ready" carries both a non-empty call id and a non-empty UDP token.
     */
    var onRelayReady: ((callId: String, participantId: Long, udpToken: String) -> Unit)? = null

    data class TurnCredentials(
        val username: String,
        val credential: String,
        val urls: List<String>,
        val ttl: Long
    )

    /**
     * Needed before any connection or reconnect can start, and left set by disconnect.
     */
    private var subscribedMailbox: String? = null

    /**
     * Connect to the call server and subscribe to the given call mailbox.
     */
    fun connect(myCallMailbox: String) {
        subscribedMailbox = myCallMailbox
        connectInternal()
    }

    /**
     * Synchronized so that concurrent calls from connect, ensureConnected and the reconnect timer
     * open at most one socket.
     */
    @Synchronized
    private fun connectInternal() {
        // A socket that exists but has not opened yet also blocks a second attempt.
        if (isConnected || webSocket != null) return
        // The mailbox is captured here, so the subscription in onOpen uses the value from the time
        // this attempt started.
        val mailbox = subscribedMailbox ?: return
        relayEnabled = false

        val baseUrl = XentropApp.getInstance().relayClient.baseUrl
        // An http base becomes ws and an https base becomes wss; both get "/call/ws" appended.
        val wsUrl = baseUrl
            .replace("http://", "ws://")
            .replace("https://", "wss://") + "/call/ws"

        Log.w(TAG, "Connecting to call server: $wsUrl")

        val request = Request.Builder().url(wsUrl).build()
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // A socket already dropped by disconnect() does not mark the connection as up.
                if (!isCurrent(webSocket)) return
                Log.w(TAG, "Call server connected")
                // send and the other writers start accepting messages only from this point.
                isConnected = true
                reconnectAttempts = 0

                // Subscribe to call mailbox
                val subscribe = JSONObject().apply {
                    put("type", "subscribe")
                    put("mailbox", mailbox)
                }
                // The subscription is the first message sent on each new socket, so every
                // reconnect subscribes again.
                webSocket.send(subscribe.toString())
                Log.w(TAG, "Subscribed to call mailbox")
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                try {
                    val json = JSONObject(text)
                    // Types not listed here are ignored, and malformed JSON is logged by the catch
                    // below.
                    when (json.optString("type")) {
                        "welcome" -> {
                            // Extract TURN credentials if available
                            parseTurnCredentials(json.optJSONObject("turn"))

                            // Extract relay info
                            relayEnabled = json.optBoolean("relay_enabled", false)
                            // Missing fields fall back to relay off and port 0.
                            udpPort = json.optInt("udp_port", 0)
                            Log.w(TAG, "Relay: enabled=$relayEnabled udpPort=$udpPort")

                            onConnected?.invoke()
                        }
                        "relay_ready" -> {
                            val callId = json.optString("call_id", "")
                            val participantId = json.optLong("participant_id", 0)
                            val udpToken = json.optString("udp_token", "")
                            // Update TURN credentials if included
                            parseTurnCredentials(json.optJSONObject("turn"))
                            // TURN credentials above are updated even when this check skips the
                            // callback.
                            if (callId.isNotEmpty() && udpToken.isNotEmpty()) {
                                Log.w(TAG, "Relay ready")
                                onRelayReady?.invoke(callId, participantId, udpToken)
                            }
                        }
                        "delivery" -> {
                            val from = json.optString("from_mailbox", "")
                            val data = json.optString("data", "")
                            // Deliveries without data are dropped; a missing sender becomes an
                            // empty string.
                            if (data.isNotEmpty()) {
                                // The suspend handler runs on the IO scope instead of OkHttp's
                                // reader thread, and any exception it throws is logged rather than
                                // left to reach the socket.
                                scope.launch {
                                    try {
                                        onCallSignal?.invoke(from, data)
                                    } catch (e: Exception) {
                                        Log.e(TAG, "Signal handler error: ${e.message}")
                                    }
                                }
                            }
                        }
                        "error" -> {
                            Log.e(TAG, "Server error: ${json.optString("message", "unknown")}")
                        }
                        "pong" -> { /* keepalive response */ }
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Parse error: ${e.message}")
                }
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                // Frames that CallMediaFrame cannot decode are dropped, and kinds other than audio
                // and video are ignored.
                val frame = CallMediaFrame.decode(bytes.toByteArray()) ?: return
                when (frame.kind) {
                    CallMediaFrame.Kind.AUDIO -> onBinaryAudio?.invoke(frame.payload)
                    CallMediaFrame.Kind.VIDEO -> onBinaryVideo?.invoke(frame.payload)
                    else -> {}
                }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                Log.w(TAG, "Call server closed: $code")
                // A socket already replaced or dropped by disconnect() leaves the state alone.
                if (!releaseIfCurrent(webSocket)) return
                // A reconnect is scheduled only when the current socket closes or fails, after it
                // has been cleared, so connectInternal can open a new one.
                isConnected = false
                onDisconnected?.invoke()
                scheduleReconnect()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.w(TAG, "Call server failed: ${t.message}")
                if (!releaseIfCurrent(webSocket)) return
                isConnected = false
                onDisconnected?.invoke()
                scheduleReconnect()
            }
        })
    }

    /**
     * Checks identity, not equality, under the same lock as connectInternal.
     */
    private fun isCurrent(ws: WebSocket): Boolean = synchronized(this) { webSocket === ws }

    /**
     * Checks and clears under one lock, so only one close or failure event can claim a socket and
     * trigger the reconnect.
     */
    private fun releaseIfCurrent(ws: WebSocket): Boolean = synchronized(this) {
        if (webSocket !== ws) return false
        webSocket = null
        true
    }

    private fun parseTurnCredentials(turnObj: org.json.JSONObject?) {
        if (turnObj == null) return
        val urls = mutableListOf<String>()
        // A missing "urls" array leaves an empty list; a missing ttl defaults to 86400, and
        // missing username or credential default to empty strings.
        val urlsArray = turnObj.optJSONArray("urls")
        if (urlsArray != null) {
            for (i in 0 until urlsArray.length()) {
                urls.add(urlsArray.getString(i))
            }
        }
        turnCredentials = TurnCredentials(
            username = turnObj.optString("username", ""),
            credential = turnObj.optString("credential", ""),
            urls = urls,
            ttl = turnObj.optLong("ttl", 86400)
        )
        Log.w(TAG, "TURN credentials received: ${urls.size} URLs, ttl=${turnCredentials?.ttl}s")
    }

    /**
     * Send an encrypted call signal to a peer.
     * @param recipientMailbox The peer's call mailbox ID
     * @param encryptedData The encrypted signal blob
     * @return true if sent successfully
     */
    fun send(recipientMailbox: String, encryptedData: String): Boolean {
        // Both checks are needed, because the socket is assigned before it opens.
        val ws = webSocket ?: return false
        if (!isConnected) return false

        val msg = JSONObject().apply {
            put("type", "signal")
            put("to", recipientMailbox)
            put("data", encryptedData)
        }
        return try {
            // Returns OkHttp's result, which is false when it refuses to queue the message.
            ws.send(msg.toString())
        } catch (e: Exception) {
            Log.w(TAG, "Send failed: ${e.message}")
            false
        }
    }

    /**
     * Join the call bridge room for the given call. The join carries a
     * capability proof that expires after ten minutes.
     */
    fun sendBridgeJoin(callId: String, capability: String, endpointSlot: String): Boolean {
        val ws = webSocket ?: return false
        if (!isConnected) return false
        // Expiry is an epoch time in milliseconds, 600000 ms after now, and is sent alongside the
        // proof so the server can check the same values.
        val expiry = System.currentTimeMillis() + 10 * 60_000L
        val nonce = UUID.randomUUID().toString()
        val msg = JSONObject().apply {
            put("type", "bridge_join")
            put("call_id", callId)
            put("capability", capability)
            put("endpoint_slot", endpointSlot)
            put("capability_expiry", expiry)
            put("capability_nonce", nonce)
            // The proof binds the capability to this call id, purpose, expiry and a fresh random
            // nonce.
            put("capability_proof", capabilityProof(capability, callId, "bridge_join", expiry, nonce))
        }
        return try {
            val sent = ws.send(msg.toString())
            // The room is remembered only if the message was accepted for sending.
            if (sent) activeBridgeRoomId = callId
            sent
        } catch (e: Exception) {
            Log.w(TAG, "Bridge join send failed: ${e.message}")
            false
        }
    }

    /**
     * Returns 64 lowercase hex characters, an HMAC-SHA256 keyed by the capability. Because the
     * role is part of the message, caller and callee get different slots for the same call and
     * capability.
     */
    fun callEndpointSlot(callId: String, capability: String, isOutgoing: Boolean): String {
        val role = if (isOutgoing) "caller" else "callee"
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(capability.toByteArray(), "HmacSHA256"))
        val raw = mac.doFinal("xentrop-call-endpoint-v1|$callId|$role".toByteArray())
        return raw.hex()
    }

    /**
     * The mask keeps negative bytes in 00 to ff, so -1 becomes "ff" and every byte yields exactly
     * two characters.
     */
    private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /**
     * Returns the Base64 HMAC-SHA1 of "callId|purpose|expiry|nonce", keyed by the capability, with
     * no line breaks.
     */
    private fun capabilityProof(
        capability: String,
        callId: String,
        purpose: String,
        expiry: Long,
        nonce: String
    ): String {
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(capability.toByteArray(), "HmacSHA1"))
        val data = "$callId|$purpose|$expiry|$nonce".toByteArray()
        return Base64.encodeToString(mac.doFinal(data), Base64.NO_WRAP)
    }

    /**
     * Send binary audio data over the WebSocket.
     * @param data Audio payload, framed by CallMediaFrame before sending
     * @return true if sent successfully
     */
    fun sendBinaryAudio(data: ByteArray): Boolean {
        val ws = webSocket ?: return false
        if (!isConnected) return false
        return try {
            val frame = CallMediaFrame.encodeAudio(data)
            // Any exception from framing or sending is turned into a false return.
            ws.send(frame.toByteString())
        } catch (e: Exception) {
            false
        }
    }

    fun sendBinaryVideo(data: ByteArray): Boolean {
        val ws = webSocket ?: return false
        if (!isConnected) return false
        return try {
            ws.send(CallMediaFrame.encodeVideo(data).toByteString())
        } catch (e: Exception) {
            false
        }
    }

    fun sendBridgeLeave(callId: String): Boolean {
        val ws = webSocket ?: return false
        if (!isConnected) return false
        // Falls back to the given call id when no join was recorded, for example after disconnect
        // cleared it.
        val roomId = activeBridgeRoomId ?: callId
        val msg = JSONObject().apply {
            put("type", "bridge_leave")
            put("call_id", roomId)
        }
        return try {
            val sent = ws.send(msg.toString())
            // The room is cleared only when OkHttp accepted the leave message, so a refused send
            // keeps it for a retry.
            if (sent) activeBridgeRoomId = null
            sent
        } catch (e: Exception) {
            Log.w(TAG, "Bridge leave send failed: ${e.message}")
            false
        }
    }

    private fun scheduleReconnect() {
        if (subscribedMailbox == null) return
        // At most one reconnect timer runs at a time; further close or failure events while it
        // waits add no extra attempts.
        reconnectJob?.let { if (it.isActive) return }

        // The delay grows linearly, so attempts 1, 2 and 3 wait 2000, 4000 and 6000 ms, capped at
        // 15000 ms.
        reconnectAttempts++
        val delay = (RECONNECT_DELAY_MS * reconnectAttempts)
            .coerceAtMost(MAX_RECONNECT_DELAY_MS)
        reconnectJob = scope.launch {
            delay(delay)
            // connectInternal returns at once if a socket was opened in the meantime.
            connectInternal()
        }
    }

    /**
     * Disconnect from the call server.
     */
    fun disconnect() {
        // The timer is cancelled first, so it cannot reopen the connection after this call.
        reconnectJob?.cancel()
        webSocket?.close(1000, "disconnect")
        // Clearing the reference makes the close and failure callbacks of the old socket fail
        // their identity check.
        webSocket = null
        activeBridgeRoomId = null
        isConnected = false
        relayEnabled = false
    }

    /**
     * Returns true if connected (non-blocking check); otherwise starts a connection attempt.
     */
    fun ensureConnected(): Boolean {
        if (isConnected) return true
        connectInternal()
        // Returns false even when an attempt has just started; callers must check again later, as
        // awaitRelayReady does.
        return false
    }

    /**
     * Suspend until relay is enabled and we're connected, or timeout.
     */
    suspend fun awaitRelayReady(timeoutMs: Long): Boolean {
        if (!isConnected) {
            ensureConnected()
        }
        val deadline = System.currentTimeMillis() + timeoutMs
        // Polls every 100 ms until the deadline. A timeout of 0 or less skips the loop and leaves
        // only the final check.
        while (System.currentTimeMillis() < deadline) {
            if (isConnected && relayEnabled) return true
            kotlinx.coroutines.delay(100)
        }
        // A final check catches a state that became ready during the last sleep.
        return isConnected && relayEnabled
    }
}
