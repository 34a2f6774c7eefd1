/*
 * Updates the call duration once a second while the call stays connected and the coroutine is
 * active.
 */
package com.miravo.xentrop.service.call

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Start duration timer.
 */
internal suspend fun CallManager.startDurationTimer() {
        while (kotlinx.coroutines.currentCoroutineContext().isActive && _callState.value == CallManager.CallState.CONNECTED) {
            // Integer division floors, so 5,999 ms elapsed gives 5.
            _duration.value = if (connectedAtMs > 0) {
                (System.currentTimeMillis() - connectedAtMs) / 1000
            } else {
                0L
            }
            delay(1000)
        }
    }
