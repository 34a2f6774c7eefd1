/*
 * Sends every outgoing audio frame straight over the realtime WebSocket connection, whatever the
 * media path state.
 */
package com.miravo.xentrop.service.call

class WsAudioFrameSender internal constructor(
    private val callManager: CallManager
) : (ByteArray) -> Unit {
    override fun invoke(frame: ByteArray) {
        callManager.app.callRealtimeConnection.sendBinaryAudio(frame)
    }
}
