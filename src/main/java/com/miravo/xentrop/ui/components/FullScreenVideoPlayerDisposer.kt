/*
 * Builds a Compose dispose handler for the full-screen player that removes its listener first and
 * then releases the player.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal fun fullScreenVideoPlayerDisposer(
  exoPlayer: ExoPlayer,
  listener: Player.Listener,
): DisposableEffectResult =
  object : DisposableEffectResult {
  override fun dispose() {
    exoPlayer.removeListener(listener)
    exoPlayer.release()
  }
}
