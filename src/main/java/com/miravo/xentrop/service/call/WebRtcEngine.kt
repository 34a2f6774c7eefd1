package com.miravo.xentrop.service.call

import org.webrtc.PeerConnection
import org.webrtc.RTCStatsReport

/**
 * The WebRTC side of a call: the peer connection of a direct (non-relay) call. Relay calls carry
 * their media through [AudioRelayEngine] and hold no peer connection, so for them an ICE restart
 * does nothing and stats come back as null.
 */
class WebRtcEngine {

    @Volatile
    private var peerConnection: PeerConnection? = null

    fun restartIce() {
        peerConnection?.restartIce()
    }

    fun getStats(callback: (RTCStatsReport?) -> Unit) {
        val pc = peerConnection ?: return callback(null)
        pc.getStats { report -> callback(report) }
    }

    /** Closes and releases the peer connection; a second call finds none and does nothing. */
    fun disposePeerConnection() {
        val pc = peerConnection ?: return
        peerConnection = null
        runCatching { pc.close() }
        runCatching { pc.dispose() }
    }
}
