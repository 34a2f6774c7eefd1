/*
 * Runs a UDP client that registers one participant with a relay server, then exchanges framed
 * audio and keepalives over a single socket. start resolves the host and opens the socket on a
 * background thread, sends a REGISTER, and launches receive, keepalive and register-retry threads
 * that share the socket, server address, counters and state. The receive thread confirms the
 * session on a matching REGISTER_ACK or any other datagram, and uses socket timeouts to detect
 * media stalls. The retry thread marks the session FAILED if it is still unconfirmed when its
 * attempts run out, and stop interrupts the workers, closes the socket and sets STOPPED.
 */
package com.miravo.xentrop.service.call

import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.text.Charsets

/**
 * UDP audio transport.
 *
 * Key properties:
 * - Single UDP socket shared with register and media paths.
 * - Confirmed by the server's register ACK or by the first media packet.
 * - [sendAudio] is an immediate no-op until confirmed.
 * - Registration is retried every 500 ms, up to 5 times, after start.
 * - State transitions are reported to observers.
 */
class UdpAudioTransport {

    private var socket: DatagramSocket? = null
    private var serverAddr: InetAddress? = null
    private var serverPort: Int = 0
    private var participantId: Long = 0L
    private val running = AtomicBoolean(false)

    /**
     * Held atomically because the init, receive and retry threads all call setState while callers
     * read state from their own threads.
     */
    private val stateRef = AtomicReference(State.STOPPED)
    val state: State get() = stateRef.get()
    val isConfirmed: Boolean get() = stateRef.get() == State.CONFIRMED

    /** Called on the socket-receive thread; must not block for long. */
    var onAudioReceived: ((ByteArray) -> Unit)? = null

    /** Called when the server sends a REGISTER_ACK. */
    var onRegisterAck: (() -> Unit)? = null
    /**
     * Fires once per start, on the receive thread, when the first non-ACK datagram arrives.
     */
    var onFirstMediaReceived: (() -> Unit)? = null
    /**
     * Fires on whichever thread changed the state, and only when the new value differs from the
     * old.
     */
    var onStateChanged: ((State) -> Unit)? = null
    /**
     * Fires once per stall; arrival of further media re-arms it.
     */
    var onStall: (() -> Unit)? = null

    /**
     * STARTING, then REGISTERING, then CONFIRMED; CONFIRMED and DEGRADED alternate as media stops
     * and resumes. FAILED comes from a start error or exhausted retries, yet a datagram arriving
     * afterwards while still running moves it back to CONFIRMED.
     */
    enum class State {
        STARTING,
        REGISTERING,
        CONFIRMED,
        DEGRADED,
        FAILED,
        STOPPED,
    }

    companion object {
        private const val RECV_BUF_SIZE = 2048
        private const val KEEPALIVE_INTERVAL_MS = 15_000L
        private const val REGISTER_RETRY_INTERVAL_MS = 500L
        private const val MAX_REGISTER_RETRIES = 5  // ~2.5 s total
        /**
         * The receive thread wakes at least this often, to check for stalls and for stop.
         */
        private const val SOCKET_TIMEOUT_MS = 2_000
        /**
         * With a 2 s timeout, media last seen at t gives timeouts at about t+2 s (under 3 s,
         * ignored) and t+4 s (reported), so a stall surfaces roughly 4 s after the last packet.
         */
        private const val DEGRADED_AFTER_MS = 3_000L

        // Header: 1-byte message type followed by the 8-byte big-endian participant id.
        private const val HEADER_SIZE = 9
        private const val PID_BYTES = 8
        /**
         * A REGISTER carries exactly 64 ASCII token bytes after the header, making it a 73-byte
         * datagram.
         */
        private const val UDP_TOKEN_BYTES = 64
        private const val MSG_AUDIO: Byte = 0
        private const val MSG_REGISTER: Byte = 1
        private const val MSG_REGISTER_ACK: Byte = 2
        private const val MSG_KEEPALIVE: Byte = 3
    }

    private var receiveThread: Thread? = null
    private var keepaliveThread: Thread? = null
    private var udpToken: String = ""

    /**
     * getAndSet hands each concurrent caller the previous value, so a CONFIRMED set by both an ACK
     * and media notifies observers only once.
     */
    private fun setState(newState: State) {
        if (stateRef.getAndSet(newState) !== newState) {
            onStateChanged?.invoke(newState)
        }
    }

    /**
     * Always returns true, even when already running or when start later fails; failures show up
     * only as the FAILED state. Counters and once-only flags are reset so statistics and the
     * first-media and stall reports are per session.
     */
    fun start(host: String, port: Int, pid: Long, token: String): Boolean {
        if (running.getAndSet(true)) return true

        setState(State.STARTING)
        participantId = pid
        udpToken = token
        framesSent.set(0)
        framesReceived.set(0)
        lastMediaReceivedAtMs.set(0L)
        firstMediaReported.set(false)
        stallReported.set(false)
        serverPort = port

        // Name resolution can block, so it and the socket setup run off the caller's thread.
        Thread({
            try {
                Log.w("UdpTransport", "Resolving UDP relay")
                val addr = InetAddress.getByName(host)
                serverAddr = addr
                Log.w("UdpTransport", "Resolved to ${addr.hostAddress}")

                val sock = DatagramSocket().apply {
                    soTimeout = SOCKET_TIMEOUT_MS
                    broadcast = false  // unicast — no broadcast needed
                }
                socket = sock

                setState(State.REGISTERING)
                // If stop ran during resolution, the new socket is closed and the state reverts to
                // STOPPED, so no worker threads start after a stop.
                if (!running.get()) {
                    try { sock.close() } catch (_: Exception) {}
                    socket = null
                    setState(State.STOPPED)
                    return@Thread
                }
                // The socket is already bound, so an ACK arriving before the receive thread starts
                // is queued and not lost.
                sendRegister()
                startReceiveThread()
                startKeepaliveThread()
                startRegisterRetryThread()
                Log.w("UdpTransport", "Started UDP transport")
            } catch (e: Exception) {
                Log.e("UdpTransport", "Start failed [${e.javaClass.simpleName}]: ${e.message}")
                // Clears running so a later start call is not ignored.
                running.set(false)
                setState(State.FAILED)
                try { socket?.close() } catch (_: Exception) {}
                socket = null
            }
        }, "UdpTransport-Init").start()

        return true
    }

    /**
     * Only the first stop after a start acts. Interrupting does not wake a thread blocked in
     * receive, so its join may time out; closing the socket then makes receive throw, and the loop
     * exits because running is false.
     */
    fun stop() {
        if (!running.getAndSet(false)) return
        setState(State.STOPPED)
        receiveThread?.interrupt()
        keepaliveThread?.interrupt()
        try { receiveThread?.join(500) } catch (_: Exception) {}
        try { keepaliveThread?.join(500) } catch (_: Exception) {}
        receiveThread = null
        keepaliveThread = null
        try { socket?.close() } catch (_: Exception) {}
        socket = null
        Log.w("UdpTransport", "Stopped (sent=${framesSent.get()} recv=${framesReceived.get()})")
    }

    private val framesSent = AtomicLong(0)

    private val framesReceived = AtomicLong(0)
    private val lastMediaReceivedAtMs = AtomicLong(0L)
    private val firstMediaReported = AtomicBoolean(false)
    private val stallReported = AtomicBoolean(false)

    /** Sends one encrypted audio frame; dropped until the transport is confirmed. */
    fun sendAudio(encryptedFrame: ByteArray) {
        // Fields are copied to locals so a concurrent stop clearing them cannot break the send
        // midway.
        val sock = socket ?: return
        val addr = serverAddr ?: return
        if (!running.get()) return
        if (!isConfirmed) return
        // The CallMediaFrame payload is prefixed with the 9-byte header, so a 100-byte payload
        // becomes a 109-byte datagram.
        val payload = CallMediaFrame.encodeAudio(encryptedFrame)
        val packet = ByteArray(HEADER_SIZE + payload.size)
        packet[0] = MSG_AUDIO
        putLongBE(packet, 1, participantId)
        System.arraycopy(payload, 0, packet, HEADER_SIZE, payload.size)
        try {
            sock.send(DatagramPacket(packet, packet.size, addr, serverPort))
            val sent = framesSent.incrementAndGet()
            if (sent == 1L || sent % 2000 == 0L) Log.w("UdpTransport", "UDP TX media frame")
        } catch (e: Exception) {
            // Errors from a socket closed by stop are not logged.
            if (running.get()) Log.e("UdpTransport", "Send error: ${e.message}")
        }
    }

    private fun sendRegister() {
        val sock = socket ?: return
        val addr = serverAddr ?: return
        val tokenBytes = udpToken.toByteArray(Charsets.US_ASCII)
        // A token of any other length sends nothing, so without inbound media the retry thread
        // ends in FAILED.
        if (tokenBytes.size != UDP_TOKEN_BYTES) return
        val packet = ByteArray(HEADER_SIZE + UDP_TOKEN_BYTES)
        packet[0] = MSG_REGISTER
        putLongBE(packet, 1, participantId)
        System.arraycopy(tokenBytes, 0, packet, HEADER_SIZE, UDP_TOKEN_BYTES)
        // Send errors propagate: during start they produce FAILED, in the retry thread they are
        // ignored.
        sock.send(DatagramPacket(packet, packet.size, addr, serverPort))
        Log.w("UdpTransport", "UDP register sent")
    }

    private fun startReceiveThread() {
        receiveThread = Thread({
            // Buffer and packet are reused for every receive; larger datagrams are truncated to
            // 2048 bytes by UDP.
            val buf = ByteArray(RECV_BUF_SIZE)
            val pkt = DatagramPacket(buf, buf.size)
            while (running.get() && !Thread.currentThread().isInterrupted) {
                try {
                    val sock = socket ?: break
                    sock.receive(pkt)
                    val data = buf.copyOf(pkt.length)
                    // An ACK must be exactly 9 bytes with the ACK type and this participant's id;
                    // anything else is treated as media.
                    if (isRegisterAck(data)) {
                        setState(State.CONFIRMED)
                        Log.w("UdpTransport", "UDP register acknowledged")
                        onRegisterAck?.invoke()
                        continue
                    }
                    val received = framesReceived.incrementAndGet()
                    // Any non-ACK datagram confirms, which covers a lost ACK and also lifts
                    // DEGRADED back to CONFIRMED.
                    if (!isConfirmed) {
                        setState(State.CONFIRMED)
                    }
                    lastMediaReceivedAtMs.set(System.currentTimeMillis())
                    if (firstMediaReported.compareAndSet(false, true)) {
                        Log.w("UdpTransport", "UDP first media received")
                        onFirstMediaReceived?.invoke()
                    }
                    stallReported.set(false)
                    if (received == 1L || received % 2000 == 0L) Log.w("UdpTransport", "UDP RX media frame")
                    // Undecodable or non-audio frames still count as received and refresh the
                    // stall timer.
                    val frame = CallMediaFrame.decode(data) ?: continue
                    if (frame.kind == CallMediaFrame.Kind.AUDIO) {
                        onAudioReceived?.invoke(frame.payload)
                    }
                } catch (_: SocketTimeoutException) {
                    maybeReportStall()
                } catch (e: Exception) {
                    if (running.get()) Log.e("UdpTransport", "Recv error: ${e.message}")
                }
            }
        }, "UdpTransport-Recv")
        receiveThread?.start()
    }

    private fun startKeepaliveThread() {
        keepaliveThread = Thread({
            // Header-only packet built once; the first keepalive goes out only after the initial
            // 15 s sleep.
            val packet = ByteArray(HEADER_SIZE)
            packet[0] = MSG_KEEPALIVE
            putLongBE(packet, 1, participantId)
            while (running.get() && !Thread.currentThread().isInterrupted) {
                try {
                    Thread.sleep(KEEPALIVE_INTERVAL_MS)
                    val sock = socket ?: break
                    val addr = serverAddr ?: break
                    sock.send(DatagramPacket(packet, packet.size, addr, serverPort))
                } catch (_: InterruptedException) {
                    break
                } catch (_: Exception) {
                }
            }
        }, "UdpTransport-Keepalive")
        keepaliveThread?.start()
    }

    /**
     * Retries sendRegister() every [REGISTER_RETRY_INTERVAL_MS] until confirmed or
     * [MAX_REGISTER_RETRIES] attempts exhausted. Handles packet loss on the initial send.
     */
    private fun startRegisterRetryThread() {
        // This thread is not kept, so stop does not interrupt it; it ends on its next wake when it
        // sees running is false.
        Thread({
            for (attempt in 1..MAX_REGISTER_RETRIES) {
                try { Thread.sleep(REGISTER_RETRY_INTERVAL_MS) } catch (_: InterruptedException) { break }
                // The check follows each sleep, so the first retry comes 500 ms after the initial
                // REGISTER and none is sent once confirmed.
                if (!running.get() || isConfirmed) break
                try {
                    sendRegister()
                    Log.w("UdpTransport", "Register retry #$attempt (no response yet)")
                } catch (_: Exception) {}
            }
            if (isConfirmed) {
                Log.w("UdpTransport", "UDP confirmed")
            } else if (running.get()) {
                Log.w("UdpTransport", "UDP register: no server response after $MAX_REGISTER_RETRIES retries")
                setState(State.FAILED)
            }
        }, "UdpTransport-Retry").start()
    }

    private fun isRegisterAck(data: ByteArray): Boolean =
        data.size == HEADER_SIZE &&
            data[0] == MSG_REGISTER_ACK &&
            readLongBE(data, 1) == participantId

    private fun maybeReportStall() {
        // A stall is reported only while running, confirmed and after media has arrived at least
        // once, so silence before the first packet never counts.
        if (!running.get() || !isConfirmed || !firstMediaReported.get()) return
        val lastMediaAt = lastMediaReceivedAtMs.get()
        if (lastMediaAt <= 0L) return
        if (System.currentTimeMillis() - lastMediaAt < DEGRADED_AFTER_MS) return
        if (stallReported.compareAndSet(false, true)) {
            setState(State.DEGRADED)
            Log.w("UdpTransport", "UDP media stalled")
            onStall?.invoke()
        }
    }

    /**
     * Big-endian: id 258 is written as bytes 00 00 00 00 00 00 01 02.
     */
    private fun putLongBE(buf: ByteArray, offset: Int, value: Long) {
        for (i in 0 until PID_BYTES) {
            buf[offset + i] = ((value shr ((PID_BYTES - 1 - i) * 8)) and 0xFF).toByte()
        }
    }

    private fun readLongBE(buf: ByteArray, offset: Int): Long {
        var v = 0L
        for (i in 0 until PID_BYTES) {
            // Masking with 0xFF undoes sign extension, so a byte 0xFF adds 255 rather than -1.
            v = (v shl 8) or (buf[offset + i].toLong() and 0xFF)
        }
        return v
    }
}
