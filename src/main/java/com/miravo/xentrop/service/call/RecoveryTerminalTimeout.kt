package com.miravo.xentrop.service.call

import kotlinx.coroutines.delay

/**
 * Any remote activity after baselineRemoteActivity makes the check below fail, so the call
 * survives.
 */
internal suspend fun runRecoveryTerminalTimeout(
    manager: CallManager,
    baselineRemoteActivity: Long,
    callId: String,
    reasonCode: String,
) {
            delay(20_000)
            // Nothing happens if no call remains after the 20-second wait.
            val current = manager._currentCall.value ?: return
            val state = manager._callState.value
            // Give up only if the same call is still recovering and the remote side has stayed silent.
            if (
                current.callId == callId &&
                    manager.lastRemoteCallActivityAtMs <= baselineRemoteActivity &&
                    (state == CallManager.CallState.RECONNECTING || state == CallManager.CallState.CONNECTING)
            ) {
                manager.terminateUnrecoverableCall(current, reasonCode)
            }
        }
