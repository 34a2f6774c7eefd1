/*
 * STAND-IN for org.webrtc.RTCStatsCollectorCallback (stream-webrtc-android); see PeerConnection.
 */
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
