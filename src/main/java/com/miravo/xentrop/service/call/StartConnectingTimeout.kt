/*
 * After twenty seconds, ends this call as unrecoverable if it is still current and connecting.
 */
package com.miravo.xentrop.service.call

import kotlinx.coroutines.delay

internal suspend fun CallManager.startConnectingTimeout(callId: String, reasonCode: String) {
    delay(20_000L)
    val current = _currentCall.value ?: return
    // A stale timer does nothing.
    if (current.callId != callId || _callState.value != CallManager.CallState.CONNECTING) {
        return
    }
    terminateUnrecoverableCall(current, reasonCode)
}
