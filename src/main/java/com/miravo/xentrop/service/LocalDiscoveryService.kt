/*
 * Advertises this device over DNS-SD with a TCP server on a free port, browses the same service
 * type to build a peer list, and exchanges one-line messages with peers directly. startAdvertising
 * opens the server, registers a service named after the relay id and then loops accepting clients.
 * Each client sends "relayId|base64", the payload goes to onDirectMessage, and the client gets
 * "OK" back. startDiscovery resolves each matching service into a DiscoveredPeer in a StateFlow,
 * which sendDirect and isPeerLocal read to find host and port. stop closes the server, unregisters
 * both NSD listeners and clears the list.
 */
package com.miravo.xentrop.service

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Base64
import android.util.Log
import com.miravo.xentrop.XentropApp
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Local network discovery via NSD.
 * Finds peers on the same network and exchanges messages with them directly.
 */
class LocalDiscoveryService(private val context: Context) {
    
    companion object {
        private const val TAG = "LocalDiscovery"
        /**
         * Used both to register and to browse, so only services of this exact type are found.
         */
        private const val SERVICE_TYPE = "_xentrop._tcp."
        /**
         * Prefix plus relay id forms the service name: "xentrop_abc" is advertised for relay
         * "abc", and the found, lost and resolved handlers strip the prefix to get "abc" back.
         */
        private const val SERVICE_NAME_PREFIX = "xentrop_"
    }

    private val app = XentropApp.instance
    /**
     * The SupervisorJob keeps a failure in one client coroutine from cancelling the accept loop or
     * other clients.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private var nsdManager: NsdManager? = null
    private var serverSocket: ServerSocket? = null
    /**
     * Reset to false on a missing relay id, a startup exception, a failed registration or an
     * unregistration, so startAdvertising can run again.
     */
    private var isAdvertising = false
    private var isDiscovering = false
    private var registrationListener: NsdManager.RegistrationListener? = null
    private var discoveryListener: NsdManager.DiscoveryListener? = null

    // Peers found on the local network
    private val _discoveredPeers = MutableStateFlow<List<DiscoveredPeer>>(emptyList())
    /**
     * Replaced as a whole list on each change, and holds at most one entry per relayId because
     * resolution removes the old entry before adding the new one.
     */
    val discoveredPeers: StateFlow<List<DiscoveredPeer>> = _discoveredPeers.asStateFlow()

    /**
     * lastSeen is taken when the object is built, which is the moment the peer was resolved.
     */
    data class DiscoveredPeer(
        val relayId: String,
        val host: String,
        val port: Int,
        val lastSeen: Long = System.currentTimeMillis()
    )

    // Callback for incoming messages
    var onDirectMessage: (suspend (peerRelayId: String, data: ByteArray) -> Unit)? = null

    /**
     * Start advertising this device on the network
     */
    fun startAdvertising() {
        // The flag is set before the coroutine starts, so a second call made during startup
        // returns at once.
        if (isAdvertising) return
        isAdvertising = true

        scope.launch {
            try {
                val relayId = app.preferences.getRelayId()
                if (relayId == null) {
                    Log.w(TAG, "No relay_id - cannot advertise")
                    isAdvertising = false
                    return@launch
                }

                // Start local server on random port
                val socket = ServerSocket(0)
                serverSocket = socket
                // Port 0 let the OS pick a free port; this number is the one published through
                // NSD.
                val port = socket.localPort

                Log.i(TAG, "🌐 Local server started on port $port")

                // Register NSD service
                registerService(relayId, port)

                // Accept incoming connections
                acceptConnections(socket)

            } catch (e: Exception) {
                isAdvertising = false
                Log.e(TAG, "Failed to start advertising: ${e.message}")
            }
        }
    }

    private fun registerService(relayId: String, port: Int) {
        // If NSD is unavailable this is null and registration is skipped, but the server still
        // accepts connections.
        nsdManager = context.getSystemService(Context.NSD_SERVICE) as? NsdManager

        val serviceInfo = NsdServiceInfo().apply {
            serviceName = "$SERVICE_NAME_PREFIX$relayId"
            serviceType = SERVICE_TYPE
            this.port = port
            // Store relayId in TXT record for discovery
            setAttribute("relay_id", relayId)
        }

        // The listener is kept so stop can unregister this same instance.
        nsdManager?.registerService(
            serviceInfo,
            NsdManager.PROTOCOL_DNS_SD,
            object : NsdManager.RegistrationListener {
                override fun onServiceRegistered(info: NsdServiceInfo) {
                    Log.i(TAG, "✅ Service registered: ${info.serviceName}")
                    isAdvertising = true
                }

                override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) {
                    Log.e(TAG, "Registration failed: $errorCode")
                    isAdvertising = false
                }

                override fun onServiceUnregistered(info: NsdServiceInfo) {
                    Log.i(TAG, "Service unregistered")
                    isAdvertising = false
                }

                override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) {
                    Log.e(TAG, "Unregistration failed: $errorCode")
                }
            }.also { registrationListener = it }
        )
    }

    /**
     * Runs until the socket is closed. stop closes it, accept then throws, and the closed check
     * keeps that expected exception out of the log.
     */
    private suspend fun acceptConnections(socket: ServerSocket) {
        withContext(Dispatchers.IO) {
            while (isActive && !socket.isClosed) {
                try {
                    val client = socket.accept()
                    // Each client gets its own coroutine so a slow peer does not hold up the next
                    // accept.
                    scope.launch { handleClient(client) }
                } catch (e: Exception) {
                    if (!socket.isClosed) {
                        Log.e(TAG, "Accept error: ${e.message}")
                    }
                }
            }
        }
    }

    private suspend fun handleClient(client: Socket) {
        withContext(Dispatchers.IO) {
            try {
                val reader = BufferedReader(InputStreamReader(client.getInputStream()))
                val writer = PrintWriter(client.getOutputStream(), true)

                // Read message line: "<relayId>|<base64 data>"
                val header = reader.readLine() ?: return@withContext
                // With limit 2, "abc|AAEC" splits into "abc" and "AAEC", and four base64
                // characters decode to three bytes. A line with no "|" is dropped without a reply.
                val parts = header.split("|", limit = 2)
                if (parts.size != 2) return@withContext

                val fromRelayId = parts[0]
                val dataBase64 = parts[1]
                // Invalid base64 throws here. No ACK is sent then, so the sender's readLine sees
                // the stream end and reports a rejection.
                val data = Base64.decode(dataBase64, Base64.NO_WRAP)

                Log.i(TAG, "📬 Direct message from $fromRelayId (${data.size} bytes)")

                // Deliver to callback
                onDirectMessage?.invoke(fromRelayId, data)

                // Send ACK
                writer.println("OK")

            } catch (e: Exception) {
                Log.e(TAG, "Client error: ${e.message}")
            } finally {
                // The connection is closed on every path, after the ACK or after an error.
                client.close()
            }
        }
    }

    /**
     * Start discovering peers on local network
     */
    fun startDiscovery() {
        // The flag only turns true in onDiscoveryStarted, which runs after discoverServices has
        // returned.
        if (isDiscovering) return

        // Reuses the manager from registerService when advertising has already run.
        nsdManager = nsdManager ?: context.getSystemService(Context.NSD_SERVICE) as? NsdManager

        nsdManager?.discoverServices(
            SERVICE_TYPE,
            NsdManager.PROTOCOL_DNS_SD,
            object : NsdManager.DiscoveryListener {
                override fun onDiscoveryStarted(serviceType: String) {
                    Log.i(TAG, "🔍 Discovery started for $serviceType")
                    isDiscovering = true
                }

                override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                    // Services of the same type without the prefix are ignored.
                    if (serviceInfo.serviceName.startsWith(SERVICE_NAME_PREFIX)) {
                        Log.i(TAG, "📡 Found peer: ${serviceInfo.serviceName}")
                        resolveService(serviceInfo)
                    }
                }

                override fun onServiceLost(serviceInfo: NsdServiceInfo) {
                    val relayId = serviceInfo.serviceName.removePrefix(SERVICE_NAME_PREFIX)
                    Log.i(TAG, "📴 Peer lost: $relayId")
                    // Removal is by relay id, so a peer lost before it resolved leaves the list
                    // unchanged.
                    _discoveredPeers.value = _discoveredPeers.value.filter { it.relayId != relayId }
                }

                override fun onDiscoveryStopped(serviceType: String) {
                    Log.i(TAG, "Discovery stopped")
                    isDiscovering = false
                }

                override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                    Log.e(TAG, "Discovery start failed: $errorCode")
                }

                override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                    Log.e(TAG, "Discovery stop failed: $errorCode")
                }
            }.also { discoveryListener = it }
        )
    }

    private fun resolveService(serviceInfo: NsdServiceInfo) {
        nsdManager?.resolveService(serviceInfo, object : NsdManager.ResolveListener {
            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                Log.e(TAG, "Resolve failed: $errorCode")
            }

            override fun onServiceResolved(resolvedInfo: NsdServiceInfo) {
                val relayId = resolvedInfo.serviceName.removePrefix(SERVICE_NAME_PREFIX)
                // A resolution without an address adds no peer.
                val host = resolvedInfo.host?.hostAddress ?: return
                val port = resolvedInfo.port

                Log.i(TAG, "✅ Resolved peer: $relayId at $host:$port")

                val peer = DiscoveredPeer(relayId, host, port)
                // Re-resolving an existing relay id replaces its entry, which refreshes host, port
                // and lastSeen.
                _discoveredPeers.value = _discoveredPeers.value.filter { it.relayId != relayId } + peer
            }
        })
    }

    /**
     * Send direct message to discovered peer (same WiFi)
     */
    suspend fun sendDirect(peerRelayId: String, data: ByteArray): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // Only peers in the current resolved snapshot can be reached. Anything else fails at
            // once without opening a connection.
            val peer = _discoveredPeers.value.find { it.relayId == peerRelayId }
                ?: return@withContext Result.failure(Exception("Peer not found"))

            val fromRelayId = app.preferences.getRelayId()
                ?: return@withContext Result.failure(Exception("No relay_id"))

            // use closes the socket after the exchange, including when writing or reading throws.
            Socket(peer.host, peer.port).use { socket ->
                val writer = PrintWriter(socket.getOutputStream(), true)
                val reader = BufferedReader(InputStreamReader(socket.getInputStream()))

                // Send message
                val dataBase64 = Base64.encodeToString(data, Base64.NO_WRAP)
                // NO_WRAP keeps the base64 free of line breaks, so the whole message is one line
                // for the receiver's readLine.
                writer.println("$fromRelayId|$dataBase64")

                // Wait for ACK
                val ack = reader.readLine()
                // Only an exact "OK" is success. A closed stream gives null and fails as "Peer
                // rejected: null".
                if (ack == "OK") {
                    Log.i(TAG, "📤 Direct send successful to $peerRelayId")
                    Result.success(Unit)
                } else {
                    Result.failure(Exception("Peer rejected: $ack"))
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Direct send failed: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Check if a peer is on local network
     */
    fun isPeerLocal(relayId: String): Boolean {
        return _discoveredPeers.value.any { it.relayId == relayId }
    }

    /**
     * Stop all discovery and advertising
     */
    fun stop() {
        try {
            serverSocket?.close()
            serverSocket = null
            // runCatching keeps a failed unregister from skipping the rest of the cleanup.
            registrationListener?.let { runCatching { nsdManager?.unregisterService(it) } }
            registrationListener = null
            discoveryListener?.let { runCatching { nsdManager?.stopServiceDiscovery(it) } }
            discoveryListener = null
            // The flags are cleared here at once instead of waiting for the NSD stop callbacks.
            isAdvertising = false
            isDiscovering = false
            // Peers are dropped right away, so isPeerLocal returns false for every relay id until
            // discovery finds them again.
            _discoveredPeers.value = emptyList()
            Log.i(TAG, "Stopped local discovery")
        } catch (e: Exception) {
            Log.e(TAG, "Stop error: ${e.message}")
        }
    }
}
