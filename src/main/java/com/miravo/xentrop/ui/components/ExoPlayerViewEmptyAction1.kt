package com.miravo.xentrop.ui.components

/**
 * Singleton no-op callback, so every use shares one instance.
 */
private object ExoPlayerViewEmptyAction1 : () -> Unit { override fun invoke() { } }
