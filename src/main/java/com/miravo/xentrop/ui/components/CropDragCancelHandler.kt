/*
 * Cancelling a drag clears the shared mode, so later drag changes leave the rectangle alone.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.runtime.MutableState

internal class CropDragCancelHandler(
    private val dragMode: MutableState<CropDragMode?>
) : () -> Unit {
    override fun invoke() {
        dragMode.value = null
    }
}
