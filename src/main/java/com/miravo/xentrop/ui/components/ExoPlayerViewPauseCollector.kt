/*
 * Collects Unit emissions from a flow and pauses the player on each one, also clearing
 * playWhenReady so playback does not restart once the player is ready again.
 */
package com.miravo.xentrop.ui.components

import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

private suspend fun exoPlayerViewPauseCollector(launchedEffectScope: CoroutineScope, exoPlayer: ExoPlayer) {
  // Any exception from these player calls is swallowed, so collection goes on.
  runCatching {
    exoPlayer.pause()
    exoPlayer.playWhenReady = false
  }
}

internal class ExoPlayerViewPauseCollector<T>(private val launchedEffectScope: CoroutineScope, private val exoPlayer: ExoPlayer) : FlowCollector<Unit> {
  override suspend fun emit(value: Unit) = exoPlayerViewPauseCollector(launchedEffectScope = launchedEffectScope, exoPlayer = exoPlayer)
}
