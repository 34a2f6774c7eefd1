/*
 * Waits 180 ms, then calls onDismiss; cancellation first skips the call.
 */
package com.miravo.xentrop.ui.components

import kotlinx.coroutines.delay

internal suspend fun dismissAfterDelay(onDismiss: () -> Unit) {
    delay(180)
    onDismiss()
}
