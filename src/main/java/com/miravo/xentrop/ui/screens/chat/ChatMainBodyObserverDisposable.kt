/*
 * Disposal result for a DisposableEffect that removes the given lifecycle observer from its
 * owner's lifecycle when the effect leaves composition or restarts.
 */
package com.miravo.xentrop.ui.screens.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class ChatMainBodyObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
