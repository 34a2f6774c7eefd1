/*
 * Exposes the audio relay engine's current jitter, in milliseconds, as a no-argument function.
 */
package com.miravo.xentrop.service.call

class CurrentJitterProvider internal constructor(
    private val callManager: CallManager
) : () -> Double {
    override fun invoke(): Double {
        return callManager.audioRelayEngine.currentJitterMs()
    }
}
