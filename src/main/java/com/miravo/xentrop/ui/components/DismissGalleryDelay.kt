package com.miravo.xentrop.ui.components

import kotlinx.coroutines.delay

/**
 * Dismiss gallery after short delay.
 *
 * Fires [onDismiss] after a 150 ms delay.
 */
class DismissGalleryDelay(
    private val onDismiss: () -> Unit,
) {
    suspend operator fun invoke() {
        // Delay is cancellable: if the coroutine is cancelled while waiting, onDismiss never runs.
        delay(150)
        onDismiss()
    }
}
