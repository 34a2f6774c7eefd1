/*
 * Feeds audio received over UDP to the relay engine. Only frames the engine accepts count as
 * remote activity.
 */
package com.miravo.xentrop.service.call

class UdpRemoteAudioHandler internal constructor(
    private val callManager: CallManager
) : (ByteArray) -> Unit {
    override fun invoke(data: ByteArray) {
        val accepted = callManager.audioRelayEngine.onRemoteAudio(data, AudioRelayEngine.MediaPath.UDP)
        if (accepted) {
            callManager.markRemoteCallActivity()
        }
        // An accepted frame promotes a registering or probing path to UDP_PRIMARY. WS_FALLBACK and
        // other states are left unchanged, even when the frame is accepted.
        if (
            accepted &&
            (
                callManager.mediaPathState == CallManager.MediaPathState.DUAL_PROBING ||
                    callManager.mediaPathState == CallManager.MediaPathState.UDP_REGISTERING
                )
        ) {
            callManager.setMediaPathState(CallManager.MediaPathState.UDP_PRIMARY)
        }
    }
}
