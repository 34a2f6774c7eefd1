/*
 * STAND-IN for org.webrtc.PeerConnection (stream-webrtc-android), whose native library is
 * Android-only and cannot load on this JVM. Only the members the app's call path calls are here:
 * the ICE transport policy and the restart, stats and teardown of a connection. As in the library,
 * a peer connection comes only from a factory; this stand-in has no media transport, so it has no
 * candidates to restart and an empty stats report.
 */
package org.webrtc;

import java.util.Collections;

public class PeerConnection {

    public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }

    private boolean closed;
    private boolean disposed;
    private int iceRestarts;

    PeerConnection() {
    }

    /** Requests an ICE restart; a closed connection ignores it. */
    public void restartIce() {
        if (!closed) iceRestarts++;
    }

    /** Delivers the connection's stats: without a media transport the report holds no entries. */
    public void getStats(RTCStatsCollectorCallback callback) {
        long nowUs = System.currentTimeMillis() * 1000L;
        callback.onStatsDelivered(new RTCStatsReport(nowUs, Collections.<String, RTCStats>emptyMap()));
    }

    public void close() {
        closed = true;
    }

    public void dispose() {
        if (disposed) throw new IllegalStateException("PeerConnection already disposed");
        closed = true;
        disposed = true;
    }
}
