/*
 * Renews the proximity wake lock every 25 minutes while a call exists and the scope stays active.
 */
package com.miravo.xentrop.service.call

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun runWakeLockRenewal(
    manager: CallManager,
    scope: CoroutineScope,
) {
            while (scope.isActive && manager._currentCall.value != null) {
                delay(25 * 60_000L)
                // Rechecked because the call may have ended during the delay.
                if (manager._currentCall.value != null) {
                    manager.acquireOrRenewProximityWakeLock()
                }
            }
        }
