/*
 * Flags the active relay call for rejoin and forces audio onto WS_FALLBACK. It does nothing when
 * no relay call is active.
 */
package com.miravo.xentrop.service.call

class MarkRelayRejoinRequired internal constructor(
    private val callManager: CallManager
) : () -> Unit {
    override fun invoke() {
        if (!callManager.isActiveRelayCall()) return
        callManager.relayRejoinRequired = true
        callManager.setMediaPathState(CallManager.MediaPathState.WS_FALLBACK)
    }
}
