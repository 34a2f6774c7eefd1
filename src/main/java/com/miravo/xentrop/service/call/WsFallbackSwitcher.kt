/*
 * Switches the call's media path to WS_FALLBACK every time it is invoked.
 */
package com.miravo.xentrop.service.call

class WsFallbackSwitcher internal constructor(
    private val callManager: CallManager
) : () -> Unit {
    override fun invoke() {
        callManager.setMediaPathState(CallManager.MediaPathState.WS_FALLBACK)
    }
}
