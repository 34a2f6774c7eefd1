/*
 * Acts as the result of a Compose DisposableEffect, so the observer is detached when the effect
 * leaves composition or restarts after a key change.
 */
package com.miravo.xentrop.ui.screens.environment

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Removes [observer] from [lifecycleOwner] when dispose is called (DisposableEffect). */
class LifecycleObserverDisposer(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
