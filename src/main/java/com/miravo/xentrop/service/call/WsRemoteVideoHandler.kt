/*
 * Marks remote activity for every received video frame, then passes the frame to the video relay
 * engine.
 */
package com.miravo.xentrop.service.call

class WsRemoteVideoHandler internal constructor(
    private val callManager: CallManager
) : (ByteArray) -> Unit {
    override fun invoke(data: ByteArray) {
        callManager.markRemoteCallActivity()
        callManager.videoRelayEngine.onRemoteVideo(data)
    }
}
