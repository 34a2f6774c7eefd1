/*
 * Writes a debug trace line whenever the pair of call state and current session changes. The line
 * also records whether the realtime connection reports itself connected.
 */
package com.miravo.xentrop.service.call

import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

class CallStateMonitor internal constructor(
    private val callManager: CallManager
) {
    suspend operator fun invoke() {
        combine(callManager.callState, callManager.currentCall) { state, session ->
            state to session
        }
            .distinctUntilChanged()
            .collect { (state, session) ->
                val ws = try {
                    // A throwing connectivity check is logged as ws=false instead of ending the
                    // collection.
                    callManager.app.callRealtimeConnection.isConnected()
                } catch (e: Exception) {
                    false
                }
                CallDebugTrace.append(callManager.context, "state=$state inSession=${session != null} ws=$ws")
            }
    }
}
