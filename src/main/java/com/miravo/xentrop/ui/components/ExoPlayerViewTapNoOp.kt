package com.miravo.xentrop.ui.components

/**
 * Default [ExoPlayerView] onTap: a singleton no-op callback, so every use shares one instance.
 */
internal object ExoPlayerViewTapNoOp : () -> Unit { override fun invoke() { } }
