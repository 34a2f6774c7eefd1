package com.miravo.xentrop.ui.components.voice

/**
 * Represents the state of voice message playback
 */
sealed class VoicePlaybackState {
    data object Idle : VoicePlaybackState()
    /**
     * Only one message plays at a time: Active names it by id, and Idle means none is playing.
     */
    data class Active(
        val messageId: String
    ) : VoicePlaybackState()
}
