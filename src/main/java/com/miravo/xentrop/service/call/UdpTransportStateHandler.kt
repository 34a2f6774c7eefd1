/*
 * Logs each UDP transport state and maps it onto the call's media path.
 */
package com.miravo.xentrop.service.call

import android.util.Log

class UdpTransportStateHandler internal constructor(
    private val callManager: CallManager
) : (UdpAudioTransport.State) -> Unit {
    override fun invoke(state: UdpAudioTransport.State) {
        Log.w("CallManager", "UDP transport state: $state")
        when (state) {
            UdpAudioTransport.State.CONFIRMED -> {
                // Confirmation advances only a path still in UDP_REGISTERING, so a path already
                // probing, promoted or fallen back stays put.
                if (callManager.mediaPathState == CallManager.MediaPathState.UDP_REGISTERING) {
                    callManager.setMediaPathState(CallManager.MediaPathState.DUAL_PROBING)
                }
            }
            // Degraded or failed forces WS_FALLBACK from any state. All other transport states
            // change nothing.
            UdpAudioTransport.State.DEGRADED, UdpAudioTransport.State.FAILED -> {
                callManager.setMediaPathState(CallManager.MediaPathState.WS_FALLBACK)
            }
            else -> Unit
        }
    }
}
