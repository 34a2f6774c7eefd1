/*
 * When the DEV_LIVE_PERF_STREAM build flag is on, writes one JSON line per jank event to a local
 * TCP socket. All socket work runs on one daemon thread, so lines keep their order and the caller
 * never waits on the network. Connection attempts are throttled, and any write failure drops the
 * stream so that a later event can reconnect.
 */
package com.miravo.xentrop.ui.debug

import com.miravo.xentrop.BuildConfig
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Optional **local** TCP stream of jank events as JSON lines to **127.0.0.1**.
 */
object LivePerfStreamer {
    private const val HOST = "127.0.0.1"
    private const val PORT = 8765

    private val io: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "xentrop-live-perf").apply { isDaemon = true }
    }

    @Volatile private var socketOut: OutputStream? = null

    @Volatile private var lastConnectAttemptMs: Long = 0L

    /** Called from the [androidx.metrics.performance.JankStats] frame listener. */
    fun notifyJank(uiMs: Long, windowTitle: String = "MainActivity") {
        if (!BuildConfig.DEV_LIVE_PERF_STREAM) return
        io.execute {
            try {
                ensureConnected()
                // Double quotes become single quotes so the title cannot end the JSON string
                // early.
                val safe = windowTitle.replace("\"", "'")
                val line =
                    "{\"kind\":\"jank\",\"ui_ms\":$uiMs,\"window\":\"$safe\"}\n"
                socketOut?.write(line.toByteArray(Charsets.UTF_8))
            } catch (_: Exception) {
                disposeConnection()
            }
        }
    }

    private fun ensureConnected() {
        if (socketOut != null) return
        val now = System.currentTimeMillis()
        // Because lastConnectAttemptMs starts at 0, the first call always tries to connect. After
        // that, attempts are at least 10_000 ms apart, and the 200 ms connect timeout bounds each
        // one.
        if (now - lastConnectAttemptMs < 10_000L) return
        lastConnectAttemptMs = now
        try {
            val s = Socket()
            s.tcpNoDelay = true
            s.connect(InetSocketAddress(HOST, PORT), 200)
            socketOut = s.getOutputStream()
        } catch (_: Exception) {
            socketOut = null
        }
    }

    private fun disposeConnection() {
        try {
            socketOut?.close()
        } catch (_: Exception) {
        }
        socketOut = null
    }
}
