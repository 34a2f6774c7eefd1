/*
 * Events sent to current subscribers; only focus denial, carrying its message id.
 */
package com.miravo.xentrop.ui.components.voice.playback

/** Playback events. */
sealed class PlaybackEvent {
    data class FocusDenied(val messageId: String) : PlaybackEvent()
}
