/*
 * Routes each outgoing audio frame to UDP, the realtime WebSocket connection, or both. It reads
 * the call manager's media path state on every frame, so a state change made elsewhere applies
 * from the next frame on.
 */
package com.miravo.xentrop.service.call

class AudioFrameRouter internal constructor(
    private val callManager: CallManager
) : (ByteArray) -> Unit {
    override fun invoke(frame: ByteArray) {
        when (callManager.mediaPathState) {
            CallManager.MediaPathState.UDP_PRIMARY -> {
                if (callManager.udpTransport.isConfirmed) {
                    callManager.udpTransport.sendAudio(frame)
                } else {
                    // An unconfirmed UDP transport in UDP_PRIMARY demotes the path to WS_FALLBACK,
                    // and this same frame still goes out over the WebSocket.
                    callManager.setMediaPathState(CallManager.MediaPathState.WS_FALLBACK)
                    callManager.app.callRealtimeConnection.sendBinaryAudio(frame)
                }
            }
            // While probing, the WebSocket always gets the frame. UDP also gets a copy once
            // confirmed.
            CallManager.MediaPathState.DUAL_PROBING -> {
                callManager.app.callRealtimeConnection.sendBinaryAudio(frame)
                if (callManager.udpTransport.isConfirmed) {
                    callManager.udpTransport.sendAudio(frame)
                }
            }
            else -> callManager.app.callRealtimeConnection.sendBinaryAudio(frame)
        }
    }
}
