/*
 * Moves the media path from UDP_REGISTERING to DUAL_PROBING when invoked. In any other state it
 * changes nothing.
 */
package com.miravo.xentrop.service.call

class UdpRegisteredHandler internal constructor(
    private val callManager: CallManager
) : () -> Unit {
    override fun invoke() {
        if (callManager.mediaPathState == CallManager.MediaPathState.UDP_REGISTERING) {
            callManager.setMediaPathState(CallManager.MediaPathState.DUAL_PROBING)
        }
    }
}
