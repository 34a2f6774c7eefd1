package com.miravo.xentrop.ui.components

/**
 * Default [ExoPlayerView] onReady and onError: a singleton no-op callback; invoking it has no effect.
 */
internal object ExoPlayerViewReadyOrErrorNoOp : () -> Unit { override fun invoke() { } }
