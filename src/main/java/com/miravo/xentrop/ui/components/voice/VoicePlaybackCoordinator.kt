/*
 * Keeps one voice note playing at a time. Each playback request stops the previous holder through
 * its callback, and the active message id is published as a StateFlow.
 */
package com.miravo.xentrop.ui.components.voice

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Single active voice playback authority.
 * Starting one item automatically stops the previous one.
 */
object VoicePlaybackCoordinator {
    private val callbackLock = Any()

    private val _state = MutableStateFlow<VoicePlaybackState>(VoicePlaybackState.Idle)
    val state: StateFlow<VoicePlaybackState> = _state.asStateFlow()

    private var stopCallback: (() -> Unit)? = null

    fun requestPlayback(
        messageId: String,
        onStopped: () -> Unit,
    ) {
        synchronized(callbackLock) {
            val previousStop = stopCallback
            // Lambdas compare by identity, so a callback that requests again does not stop itself.
            // The old callback runs while the lock is held.
            if (previousStop != onStopped && previousStop != null) {
                previousStop()
            }
            stopCallback = onStopped
            _state.value = VoicePlaybackState.Active(messageId)
        }
    }

    fun release(onStopped: () -> Unit) {
        synchronized(callbackLock) {
            // Only the current holder can release; a stale callback leaves the state untouched.
            if (stopCallback == onStopped) {
                stopCallback = null
                _state.value = VoicePlaybackState.Idle
            }
        }
    }
}
