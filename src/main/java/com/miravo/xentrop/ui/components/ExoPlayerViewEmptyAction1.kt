package com.miravo.xentrop.ui.components

/**
 * Singleton no-op callback, so every use shares one instance.
 */
internal object ExoPlayerViewEmptyAction1 : () -> Unit { override fun invoke() { } }
