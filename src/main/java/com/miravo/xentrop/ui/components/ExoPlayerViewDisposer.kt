/*
 * Builds a Compose dispose handler that detaches the given listener from the player and only then
 * releases the player.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal fun exoPlayerViewDisposer(exoPlayer: ExoPlayer, listener: Player.Listener): DisposableEffectResult =
  object : DisposableEffectResult {
  override fun dispose() {
    exoPlayer.removeListener(listener)
    exoPlayer.release()
  }
}
