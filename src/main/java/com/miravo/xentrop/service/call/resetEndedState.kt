/*
 * Waits two seconds, then sets the call state to idle only if it is still ended.
 */
package com.miravo.xentrop.service.call

import kotlinx.coroutines.delay

suspend fun CallManager.resetEndedState() {
    delay(2_000)
    if (_callState.value == CallManager.CallState.ENDED) {
        _callState.value = CallManager.CallState.IDLE
    }
}
