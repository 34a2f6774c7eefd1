/*
 * Creates a player listener that keeps a set of Compose states for the full-screen player in step
 * with playback state, playing status and errors. Buffering, ready and ended states each update
 * only the states they concern, and other states are left as they were. The idle state is not
 * handled, so none of these states change when it is reached.
 */
package com.miravo.xentrop.ui.components

import android.util.Log
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlin.ranges.coerceAtLeast

internal fun fullScreenVideoPlayerListener(
  exoPlayer: ExoPlayer,
  isPrepared: MutableState<Boolean>,
  isBuffering: MutableState<Boolean>,
  durationMs: MutableLongState,
  userWantsPlaying: MutableState<Boolean>,
  hasEnded: MutableState<Boolean>,
  chromeVisible: MutableState<Boolean>,
  currentPositionMs: MutableLongState,
  isPlaying: MutableState<Boolean>,
  hasError: MutableState<Boolean>,
): Player.Listener =
  object : Player.Listener {
  override fun onPlaybackStateChanged(state: Int) {
    when (state) {
      // This only sets the flag; the ready, ended and error branches are the ones that clear it.
      Player.STATE_BUFFERING -> isBuffering.value = true
      Player.STATE_READY -> {
        isPrepared.value = true
        isBuffering.value = false
        // The duration is C.TIME_UNSET, which is negative, while it is unknown; clamping stores
        // that case as 0.
        durationMs.longValue = exoPlayer.duration.coerceAtLeast(0L)
      }
      Player.STATE_ENDED -> {
        // Keep the last known duration when the player reports none
        val durationMsValue = exoPlayer.duration.takeIf { it > 0L } ?: durationMs.longValue
        // Reaching the end stops the wish to play and shows the controls again.
        userWantsPlaying.value = false
        hasEnded.value = true
        isBuffering.value = false
        chromeVisible.value = true
        durationMs.longValue = durationMsValue
        // Pinning the position to the duration makes progress read as complete, for example 42000
        // for both when the duration is 42000 ms.
        currentPositionMs.longValue = durationMsValue
      }
    }
  }
  override fun onIsPlayingChanged(isPlayingNow: Boolean) {
    isPlaying.value = isPlayingNow
  }
  override fun onPlayerError(error: PlaybackException) {
    Log.e("FullScreenVideoPlayer", "Error: ${error.message}")
    // isPrepared and hasEnded keep their values on error.
    hasError.value = true
    isPlaying.value = false
    isBuffering.value = false
  }
}
