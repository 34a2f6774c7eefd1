/*
 * Keeps one WebSocket open to the relay server for the relay id stored in preferences, and
 * reconnects with a growing delay after a close or failure. connect, rebind and the reconnect
 * timer all go through connectCurrentBinding, which builds a RealtimeBinding and passes it to
 * connectInternal to replace the socket. Every listener keeps the binding it was opened for and
 * drops its events once activeBinding differs, so a replaced socket cannot change state or trigger
 * a reconnect. activeBinding, webSocket and the connection state change together under
 * bindingLock. Incoming ping frames get a pong, new_blob frames trigger onNewBlob, and a JSON ping
 * goes out every 30 seconds alongside OkHttp's protocol pings.
 */
package com.miravo.xentrop.service

import android.util.Log
import com.miravo.xentrop.XentropApp
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Real-time WebSocket connection to relay-server.
 * 
 * - Connects to relay-server when relay_id exists
 * - Receives "ping" events and sends "pong" responses
 * - Handles "new_blob" events
 */
class RealtimeConnection {
    private val app = XentropApp.instance
    
    companion object {
        private const val TAG = "RealtimeConnection"
        private const val RECONNECT_DELAY_MS = 3000L
        private const val MAX_RECONNECT_DELAY_MS = 30000L
        private const val PING_INTERVAL_MS = 30000L
    }
    
    enum class ConnectionState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        RECONNECTING
    }

    data class RealtimeBinding(val baseUrl: String, val relayId: String) {
        val websocketUrl: String
            get() {
                val wsBase = baseUrl
                    .replace("http://", "ws://")
                    .replace("https://", "wss://")
                return "$wsBase/ws/$relayId"
            }
    }
    
    /**
     * SupervisorJob keeps one failing child coroutine, such as a callback, from cancelling the
     * ping and reconnect jobs that share this scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val bindingLock = Any()
    /**
     * The binding the current socket belongs to. Null means no connection is wanted, and every
     * listener callback then ignores its events.
     */
    private var activeBinding: RealtimeBinding? = null
    
    private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()
    
    /** Callback for new_blob wakeup notifications. */
    var onNewBlob: (suspend (String) -> Unit)? = null

    /** Callback for inline blobs. */
    var onInlineBlob: (suspend (String, String, String) -> Unit)? = null
    
    /** Callback when WebSocket connects */
    var onConnected: (suspend () -> Unit)? = null
    
    private var webSocket: WebSocket? = null
    /**
     * Set back to 0 on each successful open and raised by one for each scheduled reconnect, which
     * makes the backoff grow.
     */
    private var reconnectAttempts = 0
    private var reconnectJob: Job? = null
    private var pingJob: Job? = null

    
    // OkHttp client for WebSocket
    private val client = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)  // No read timeout for WebSocket
        .pingInterval(PING_INTERVAL_MS, TimeUnit.MILLISECONDS)  // Built-in ping
        .build()
    
    /**
     * Connect to relay-server WebSocket.
     */
    fun connect() {
        scope.launch {
            connectCurrentBinding(force = false)
        }
    }

    /**
     * Reconnect after relay settings/binding changed.
     */
    fun rebind() {
        // Uses force = false, so an unchanged binding that is already connected or connecting is
        // left alone. A changed base URL or relay id builds a different binding, which replaces
        // the socket.
        scope.launch {
            connectCurrentBinding(force = false)
        }
    }

    private suspend fun connectCurrentBinding(force: Boolean) {
        val binding = currentBinding()
        // A missing or blank relay id clears activeBinding, so callbacks from any existing socket
        // then fail isActiveBinding and are ignored.
        if (binding == null) {
            Log.w(TAG, "No relay_id - cannot connect WebSocket")
            synchronized(bindingLock) {
                activeBinding = null
                _connectionState.value = ConnectionState.DISCONNECTED
            }
            return
        }
        connectInternal(binding, force = force)
    }

    private suspend fun currentBinding(): RealtimeBinding? {
        val relayId = app.preferences.getRelayId()?.takeIf { it.isNotBlank() } ?: return null
        return RealtimeBinding(
            baseUrl = app.relayClient.baseUrl.trimEnd('/'),
            relayId = relayId
        )
    }

    private fun connectInternal(binding: RealtimeBinding, force: Boolean) {
        synchronized(bindingLock) {
            val currentState = _connectionState.value
            // Skips only when not forced, the binding is equal and the state is CONNECTED or
            // CONNECTING. DISCONNECTED and RECONNECTING always go on to open a new socket.
            if (
                !force &&
                activeBinding == binding &&
                (currentState == ConnectionState.CONNECTED || currentState == ConnectionState.CONNECTING)
            ) {
                return
            }

            // activeBinding is set before the old socket is closed, so that socket's onClosed sees
            // a different binding and does not schedule a reconnect.
            reconnectJob?.cancel()
            pingJob?.cancel()
            val oldSocket = webSocket
            webSocket = null
            activeBinding = binding
            _connectionState.value = ConnectionState.CONNECTING

            oldSocket?.close(1000, "Realtime binding changed")
        }

        Log.i(TAG, "🔌 Connecting WebSocket: ${binding.websocketUrl}")

        val request = Request.Builder()
            .url(binding.websocketUrl)
            .build()

        // newWebSocket returns at once, and the listener methods run later on OkHttp threads.
        val newSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, response: Response) {
                if (!isActiveBinding(binding)) {
                    ws.close(1000, "Stale realtime binding")
                    return
                }
                Log.i(TAG, "✅ WebSocket connected")
                _connectionState.value = ConnectionState.CONNECTED
                // Resetting here means the next failure waits only 3000 ms again.
                reconnectAttempts = 0

                // Start periodic ping job
                startPingJob(ws)

                scope.launch {
                    try {
                        onConnected?.invoke()
                    } catch (e: Exception) {
                        Log.e(TAG, "onConnected callback failed: ${e.message}")
                    }
                }
            }
            
            override fun onMessage(ws: WebSocket, text: String) {
                if (!isActiveBinding(binding)) return
                handleMessage(text)
            }
            
            // Answering the peer's close with 1000 completes the close handshake, after which
            // onClosed runs.
            override fun onClosing(ws: WebSocket, code: Int, reason: String) {
                Log.d(TAG, "WebSocket closing: $code $reason")
                ws.close(1000, null)
            }
            
            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                if (!isActiveBinding(binding)) return
                Log.i(TAG, "WebSocket closed: $code $reason")
                synchronized(bindingLock) {
                    if (activeBinding == binding) {
                        webSocket = null
                        _connectionState.value = ConnectionState.DISCONNECTED
                    }
                }
                scheduleReconnect()
            }
            
            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                if (!isActiveBinding(binding)) return
                Log.e(TAG, "WebSocket failed: ${t.message}")
                synchronized(bindingLock) {
                    if (activeBinding == binding) {
                        webSocket = null
                        _connectionState.value = ConnectionState.DISCONNECTED
                    }
                }
                scheduleReconnect()
            }
        })

        // The lock was released while the socket was being created, so connectInternal or
        // disconnect may have changed activeBinding in between. In that case the new socket is
        // closed instead of being stored.
        synchronized(bindingLock) {
            if (activeBinding == binding) {
                webSocket = newSocket
            } else {
                newSocket.close(1000, "Stale realtime binding")
            }
        }
    }

    private fun isActiveBinding(binding: RealtimeBinding): Boolean {
        return synchronized(bindingLock) { activeBinding == binding }
    }
    
    /**
     * Handle incoming WebSocket messages.
     */
    private fun handleMessage(text: String) {
        try {
            val json = JSONObject(text)
            // The "event" key takes precedence and "type" is the fallback. A missing key yields
            // "", which matches no branch, so the frame is ignored.
            val type = json.optString("event", json.optString("type", ""))
            
            when (type) {
                "ping" -> {
                    // The pong sets both type and event, the same two keys this method reads from
                    // incoming frames.
                    webSocket?.send("{\"type\":\"pong\",\"event\":\"pong\"}")
                }
                
                "welcome" -> {
                    Log.d(TAG, "Received welcome message")
                }
                
                "new_blob" -> {
                    // Wakeup notification
                    scope.launch {
                        try {
                            Log.i(TAG, "Wakeup notification received")
                            // Runs in scope so a slow callback does not block OkHttp's reader
                            // thread. It is passed an empty string, and the frame's other fields
                            // are not forwarded.
                            onNewBlob?.invoke("")
                        } catch (e: Exception) {
                            Log.e(TAG, "Error handling blob: ${e.message}")
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Malformed JSON is logged and dropped without affecting the connection.
            Log.w(TAG, "Failed to parse WebSocket message: ${e.message}")
        }
    }
    
    /**
     * Start periodic JSON ping job.
     */
    private fun startPingJob(ws: WebSocket) {
        // Cancelling first keeps a single ping loop running. Each loop waits the full interval
        // before its first ping and stops only when pingJob is cancelled.
        pingJob?.cancel()
        pingJob = scope.launch {
            while (isActive) {
                delay(PING_INTERVAL_MS)
                try {
                    // Send JSON ping
                    ws.send("{\"type\":\"ping\"}")
                } catch (e: Exception) {
                    Log.w(TAG, "Ping failed: ${e.message}")
                }
            }
        }
    }
    
    /**
     * Schedule WebSocket reconnection.
     */
    private fun scheduleReconnect() {
        // A pending reconnect absorbs later close or failure events, so attempts never stack up.
        if (reconnectJob?.isActive == true) return
        
        reconnectAttempts++
        val delayMs = minOf(
            RECONNECT_DELAY_MS * reconnectAttempts,
            MAX_RECONNECT_DELAY_MS
        )
        
        Log.d(TAG, "Scheduling reconnect in ${delayMs}ms (attempt $reconnectAttempts)")
        _connectionState.value = ConnectionState.RECONNECTING
        
        reconnectJob = scope.launch {
            delay(delayMs)
            // force = true skips the same-binding check, and the binding is reread so that
            // settings changed in the meantime take effect.
            connectCurrentBinding(force = true)
        }
    }
    
    /**
     * Disconnect from WebSocket.
     */
    fun disconnect() {
        Log.i(TAG, "🔌 Disconnecting WebSocket")
        synchronized(bindingLock) {
            // Clearing activeBinding first makes the closing socket's onClosed fail
            // isActiveBinding, so no reconnect follows.
            activeBinding = null
            reconnectJob?.cancel()
            pingJob?.cancel()
            webSocket?.close(1000, "Client disconnect")
            webSocket = null
            _connectionState.value = ConnectionState.DISCONNECTED
        }
    }
    
    /**
     * Check if currently connected.
     */
    fun isConnected(): Boolean {
        // Reads CONNECTED only between onOpen and the next close, failure, rebind or disconnect.
        return _connectionState.value == ConnectionState.CONNECTED
    }

    /**
     * Send a raw WebSocket message to the relay server.
     * Returns false when there is no live socket or the frame could not be enqueued.
     */
    fun send(message: String): Boolean {
        return try {
            // Returns false when there is no socket. OkHttp's send also returns false once the
            // socket is closing or its queue is full.
            webSocket?.send(message) ?: false
        } catch (e: Exception) {
            Log.e(TAG, "WebSocket send failed: ${e.message}")
            false
        }
    }
}
