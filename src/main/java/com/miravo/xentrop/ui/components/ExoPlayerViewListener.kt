/*
 * Creates a player listener that reports readiness and errors through callbacks and mirrors the
 * player's playing flag into a Compose state.
 */
package com.miravo.xentrop.ui.components

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

internal fun exoPlayerViewListener(
  onReady: () -> Unit,
  onError: () -> Unit,
  isPlayingState: MutableState<Boolean>,
): Player.Listener =
  object : Player.Listener {
  override fun onPlaybackStateChanged(state: Int) {
    // Fires on every change into the ready state, so onReady can run more than once, for example
    // after rebuffering.
    if (state == Player.STATE_READY) onReady()
  }
  override fun onPlayerError(error: PlaybackException) {
    Log.e("ExoPlayerView", "Playback error: ${error.message}")
    // Cleared before onError so the callback already sees playback as stopped.
    isPlayingState.value = false
    onError()
  }
  override fun onIsPlayingChanged(isPlayingNow: Boolean) {
    isPlayingState.value = isPlayingNow
  }
}
