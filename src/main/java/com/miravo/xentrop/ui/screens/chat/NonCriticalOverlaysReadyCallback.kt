/*
 * Callback with no arguments that sets the shared overlays-ready flag to true. Nothing here sets
 * it back to false.
 */
package com.miravo.xentrop.ui.screens.chat

import androidx.compose.runtime.MutableState

internal class NonCriticalOverlaysReadyCallback(
    private val nonCriticalOverlaysReadyDelegate: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        nonCriticalOverlaysReadyDelegate.value = true
    }
}
