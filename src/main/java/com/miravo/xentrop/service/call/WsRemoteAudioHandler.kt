/*
 * Passes WebSocket audio to the relay engine and marks remote activity only when the engine
 * accepts the frame.
 */
package com.miravo.xentrop.service.call

class WsRemoteAudioHandler internal constructor(
    private val callManager: CallManager
) : (ByteArray) -> Unit {
    override fun invoke(data: ByteArray) {
        if (callManager.audioRelayEngine.onRemoteAudio(data, AudioRelayEngine.MediaPath.WS)) {
            callManager.markRemoteCallActivity()
        }
    }
}
