/*
 * Sends each outgoing video frame over the realtime WebSocket connection. This sender never uses
 * UDP.
 */
package com.miravo.xentrop.service.call

class WsVideoFrameSender internal constructor(
    private val callManager: CallManager
) : (ByteArray) -> Unit {
    override fun invoke(frame: ByteArray) {
        callManager.app.callRealtimeConnection.sendBinaryVideo(frame)
    }
}
