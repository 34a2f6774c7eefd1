/*
 * Every 5 s while the call is CONNECTED or RECONNECTING, pulls WebRTC stats, logs the inbound and
 * outbound audio RTP counters and each succeeded ICE candidate pair, and derives packet loss for
 * the interval. Loss is computed from deltas against lastPacketsLost and lastPacketsReceived
 * stored on the manager, mapped to a grade A–D, and published as GOOD, FAIR or POOR through
 * _callNetworkQuality. When a RELAY call keeps loss above 20% for more than 30 s, it sets
 * hasTriedDirectFallback and launches a renegotiation with ALL transports on the manager's scope;
 * degradedSince carries the start of that degraded stretch between samples.
 */
package com.miravo.xentrop.service.call

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.webrtc.PeerConnection

internal suspend fun CoroutineScope.monitorCallQuality(manager: CallManager) {
        // The state is re-read on every pass, and the delay comes first, so the first sample
        // arrives 5 s after start; getStats reports through a callback, and the loop does not wait
        // for that callback before sleeping again.
        while (isActive && (manager._callState.value == CallManager.CallState.CONNECTED ||
                    manager._callState.value == CallManager.CallState.RECONNECTING)) {
            delay(5000)
            manager.webRtcEngine.getStats { report ->
                val q = report ?: return@getStats

                var lost = 0L;
                var recv = 0L

                // If several inbound audio entries exist, the last one iterated overwrites lost
                // and recv; if there are none, both stay 0 and the deltas below come out negative
                // against the stored counters.
                for ((id, stats) in q.statsMap) {
                    val kind = stats.members["kind"]

                    if (stats.type == "inbound-rtp" && kind == "audio") {
                        lost = (stats.members["packetsLost"] as? Number)?.toLong() ?: 0
                        recv = (stats.members["packetsReceived"] as? Number)?.toLong() ?: 0

                        val jitter = stats.members["jitter"] ?: "?"
                        val concealed = stats.members["concealedSamples"] ?: "?"
                        val insertedDecel = stats.members["insertedSamplesForDeceleration"] ?: "?"
                        val removedAccel = stats.members["removedSamplesForAcceleration"] ?: "?"
                        val jbDelay = stats.members["jitterBufferDelay"] ?: "?"
                        val jbEmitted = stats.members["jitterBufferEmittedCount"] ?: "?"
                        val totalSamples = stats.members["totalSamplesReceived"] ?: "?"

                        Log.w("CallManager", "STATS-IN: lost=$lost recv=$recv jitter=$jitter concealed=$concealed")
                        Log.w("CallManager", "STATS-JB: inserted=$insertedDecel removed=$removedAccel jbDelay=$jbDelay jbEmitted=$jbEmitted totalSamples=$totalSamples")
                    }

                    if (stats.type == "outbound-rtp" && kind == "audio") {
                        val packetsSent = stats.members["packetsSent"] ?: "?"
                        val bytesSent = stats.members["bytesSent"] ?: "?"
                        Log.w("CallManager", "STATS-OUT: sent=$packetsSent bytes=$bytesSent")
                    }
                }

                // Log the selected ICE path of each succeeded candidate pair
                for ((id, stats) in q.statsMap) {
                    if (stats.type == "candidate-pair") {
                        val state = stats.members["state"]?.toString()
                        if (state == "succeeded") {
                            val rtt = stats.members["currentRoundTripTime"] ?: "?"
                            val nominated = stats.members["nominated"]?.toString() ?: "false"
                            val localCandId = stats.members["localCandidateId"]?.toString()
                            val remoteCandId = stats.members["remoteCandidateId"]?.toString()
                            // Candidate ids point to other entries in the same stats map, so the
                            // address, type and protocol are looked up there, falling back to "ip"
                            // when "address" is absent.
                            val localCand = localCandId?.let { q.statsMap[it] }
                            val remoteCand = remoteCandId?.let { q.statsMap[it] }
                            val localType = localCand?.members?.get("candidateType") ?: "?"
                            val localAddr = localCand?.members?.get("address") ?: localCand?.members?.get("ip") ?: "?"
                            val localProto = localCand?.members?.get("protocol") ?: "?"
                            val remoteType = remoteCand?.members?.get("candidateType") ?: "?"
                            val remoteAddr = remoteCand?.members?.get("address") ?: remoteCand?.members?.get("ip") ?: "?"
                            Log.w("CallManager", "STATS-PATH: nom=$nominated rtt=$rtt local=$localType($localAddr/$localProto) remote=$remoteType($remoteAddr)")
                        }
                    }
                }

                // Example: previous counters 10 lost and 802 received, now 12 and 1000, give dl=2,
                // dr=198, total=200 and loss=0.01; that is not below 0.01, so the grade is B,
                // which maps to GOOD.
                val dl = lost - manager.lastPacketsLost
                val dr = recv - manager.lastPacketsReceived
                val total = dl + dr
                
                // Intervals with 10 or fewer packets count as zero loss, so a handful of packets
                // cannot swing the grade.
                val loss = if (total > 10) dl.toDouble() / total else 0.0
                manager.lastPacketsLost = lost
                manager.lastPacketsReceived = recv

                val grade = when {
                    loss < 0.01 -> "A"
                    loss < 0.03 -> "B"
                    loss < 0.05 -> "C"
                    else -> "D"
                }
                Log.w("CallManager", "QUALITY: loss=${"%.1f".format(loss * 100)}% grade=$grade transport=${manager.currentTransportType}")

                manager._callNetworkQuality.value = when (grade) {
                    "A", "B" -> CallNetworkQuality.GOOD
                    "C" -> CallNetworkQuality.FAIR
                    else -> CallNetworkQuality.POOR
                }

                // The first degraded sample only stamps degradedSince and yields dur=0, so a
                // switch needs degraded samples spanning more than 30 s. It fires only while
                // CONNECTED, not while RECONNECTING.
                if (loss > 0.20 && manager.currentTransportType == PeerConnection.IceTransportsType.RELAY && !manager.hasTriedDirectFallback && manager._callState.value == CallManager.CallState.CONNECTED) {
                    if (manager.degradedSince == null) manager.degradedSince = System.currentTimeMillis()
                    val dur = System.currentTimeMillis() - (manager.degradedSince ?: System.currentTimeMillis())
                    if (dur > 30000L) {
                        Log.w("CallManager", "QUALITY: Relay degraded for ${dur}ms — switching to ALL transport")
                        // The flag is set before launching, so later samples skip this branch
                        // while it stays true.
                        manager.hasTriedDirectFallback = true
                        manager.degradedSince = null
                        manager.scope.launch { manager.renegotiateWithTransport(PeerConnection.IceTransportsType.ALL) }
                    }
                } else if (loss <= 0.02) {
                    // Loss between 2% and 20%, or high loss on a non-relay transport, leaves
                    // degradedSince untouched, so a short dip does not restart the 30 s window.
                    manager.degradedSince = null
                }
            }
        }
}
