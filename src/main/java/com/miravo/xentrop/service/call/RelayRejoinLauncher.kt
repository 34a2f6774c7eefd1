/*
 * Launches a coroutine in the call manager's scope that rejoins the active relay if needed, with
 * reason call_ws_connected.
 */
package com.miravo.xentrop.service.call

import kotlinx.coroutines.launch

class RelayRejoinLauncher internal constructor(
    private val callManager: CallManager
) : () -> Unit {
    override fun invoke() {
        callManager.scope.launch {
            callManager.rejoinActiveRelayIfNeeded("call_ws_connected")
        }
    }
}
