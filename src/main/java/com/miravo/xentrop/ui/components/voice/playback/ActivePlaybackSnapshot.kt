package com.miravo.xentrop.ui.components.voice.playback

/**
 * Immutable snapshot of the one global active playback attempt for UI reconciliation.
 */
data class ActivePlaybackSnapshot(
    val messageId: String,
    val positionMs: Long,
    val durationMs: Long,
    val phase: PlaybackPhase,
)

/**
 * Preparing and Paused return false, even when positionMs is mid-message.
 */
internal fun ActivePlaybackSnapshot.isDecoderPlaying(): Boolean = phase == PlaybackPhase.Playing
