package com.miravo.xentrop.ui.components.voice.playback

/** Playback events. */
internal sealed class PlaybackEvent {
    /**
     * Names the message whose playback attempt this event concerns.
     */
    data class FocusDenied(val messageId: String) : PlaybackEvent()
}
