/*
 * Waits 15 s and acts only if a call still exists and the state is still RECONNECTING. The call is
 * not ended here: it records a ledger event, reasserts call audio, then either rejoins the relay
 * after ensuring the realtime connection or restarts ICE, and finally starts a separate recovery
 * terminal timeout for the same call id.
 */
package com.miravo.xentrop.service.call

import android.util.Log
import kotlinx.coroutines.delay

internal suspend fun reconnectTimeout(manager: CallManager) {
        delay(15000L)
        val current = manager._currentCall.value ?: return
        if (manager._callState.value != CallManager.CallState.RECONNECTING) return

        Log.w("CallManager", "Reconnect timeout; keeping call alive for recovery")
        manager.app.wakeupLedger.record(
            source = "call",
            category = "call_sync",
            event = "call_reconnect_timeout_non_terminal",
            status = "expired",
            reason = "reconnect_timeout",
            callId = current.callId,
            conversationId = current.conversationId
        )
        manager.reassertActiveCallAudio("reconnect_timeout")

        if (manager.useRelay) {
            manager.relayRejoinRequired = true
            manager.app.callRealtimeConnection.ensureConnected()
            manager.rejoinActiveRelayIfNeeded(reason = "reconnect_timeout")
        } else {
            manager.webRtcEngine.restartIce()
        }
        manager.startRecoveryTerminalTimeout(current.callId, reason = "reconnect_timeout")
}
