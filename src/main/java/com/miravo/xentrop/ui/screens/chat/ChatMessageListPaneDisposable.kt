/*
 * Cleans up a chat list effect when it leaves composition: it records the viewport anchor with the
 * Dispose reason, then detaches the lifecycle observer.
 */
package com.miravo.xentrop.ui.screens.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

public class ChatMessageListPaneDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val currentCaptureViewportAnchor: State<(ViewportAnchorCaptureReason) -> Unit>
) : DisposableEffectResult {
    override fun dispose() {
        // The callback is read from the State at dispose time, so the latest lambda runs, not the
        // one held at creation.
        currentCaptureViewportAnchor.value.invoke(ViewportAnchorCaptureReason.Dispose)
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
