package com.miravo.xentrop.ui.components.voice.playback

/** Lifecycle of the one active message attempt. */
sealed class PlaybackPhase {
    /**
     * Phases are singletons, compared with ==, and carry no per-attempt data.
     */
    data object Idle : PlaybackPhase()

    data object Preparing : PlaybackPhase()

    data object Playing : PlaybackPhase()

    data object Paused : PlaybackPhase()

    data object Completed : PlaybackPhase()
}
