package com.miravo.xentrop.ui.components.voice.playback

import android.media.MediaPlayer

private const val MAX_STASH_FLOWS = 160

/** Playback speeds. */
private val PLAYBACK_SPEEDS = listOf(1.0f, 1.5f, 2.0f)

fun MediaPlayer.seekVoiceMs(positionMs: Long) {
    // Negative positions become 0; SEEK_CLOSEST may land between sync frames.
    val p = positionMs.coerceAtLeast(0L)
    seekTo(p, MediaPlayer.SEEK_CLOSEST)
}
