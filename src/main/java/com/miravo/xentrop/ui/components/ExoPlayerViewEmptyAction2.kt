package com.miravo.xentrop.ui.components

/**
 * Second singleton no-op callback; invoking it has no effect.
 */
internal object ExoPlayerViewEmptyAction2 : () -> Unit { override fun invoke() { } }
