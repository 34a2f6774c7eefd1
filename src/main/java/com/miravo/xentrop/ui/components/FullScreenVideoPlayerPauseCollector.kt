/*
 * Collects Unit emissions from a flow and, on each one, pauses the player, clears playWhenReady
 * and sets the given playing state to false.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

private suspend fun fullScreenVideoPlayerPauseCollector(
  launchedEffectScope: CoroutineScope,
  exoPlayer: ExoPlayer,
  isPlayingState: MutableState<Boolean>,
) {
  // Failures from these player calls are swallowed.
  runCatching {
    exoPlayer.pause()
    exoPlayer.playWhenReady = false
  }
  // This runs outside runCatching, so the state turns false even when a player call throws.
  isPlayingState.value = false
}

internal class FullScreenVideoPlayerPauseCollector<T>(
  private val launchedEffectScope: CoroutineScope,
  private val exoPlayer: ExoPlayer,
  private val isPlayingState: MutableState<Boolean>,
) : FlowCollector<Unit> {
  override suspend fun emit(value: Unit) = fullScreenVideoPlayerPauseCollector(
    launchedEffectScope = launchedEffectScope,
    exoPlayer = exoPlayer,
    isPlayingState = isPlayingState,
  )
}
