/*
 * Sends a call_heartbeat over signaling every 10 s and checks each second whether the peer has
 * been silent for 45 s or more, judged by lastRemoteCallActivityAtMs; on timeout it calls
 * handlePeerLivenessTimeout and stops. The loop also exits when the state leaves CONNECTED or
 * RECONNECTING, when there is no current call, or when the current call's id differs from the one
 * it was started for.
 */
package com.miravo.xentrop.service.call

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.json.JSONObject

internal suspend fun CoroutineScope.monitorPeerLiveness(
    manager: CallManager,
    call: CallManager.CallInfo
) {
        // Holds the time the next heartbeat is due; starting at 0 makes the first pass send at
        // once.
        var lastHeartbeatSentAt = 0L
        while (isActive &&
            (manager._callState.value == CallManager.CallState.CONNECTED ||
                manager._callState.value == CallManager.CallState.RECONNECTING)) {
            val now = System.currentTimeMillis()
            val latest = manager._currentCall.value ?: break
            if (latest.callId != call.callId) break

            if (now >= lastHeartbeatSentAt) {
                manager.signaling.sendHeartbeat(
                    JSONObject().apply {
                        put("type", "call_heartbeat")
                        put("call_id", latest.callId)
                        put("timestamp", now)
                    }
                )
                // Time at which the next heartbeat is due
                lastHeartbeatSentAt = now + 10_000L
            }

            val lastRemoteActivityAt = manager.lastRemoteCallActivityAtMs
            // A value of 0 means no remote activity has been recorded, and the idle timeout is not
            // applied until one is.
            if (lastRemoteActivityAt > 0L) {
                val idleMs = now - lastRemoteActivityAt
                if (idleMs >= 45_000L) {
                    manager.handlePeerLivenessTimeout(latest, idleMs)
                    break
                }
            }
            delay(1_000L)
        }
}
