/*
 * Ending a drag clears the shared mode, same as the cancel handler.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.runtime.MutableState

internal class CropDragEndHandler(
    private val dragMode: MutableState<CropDragMode?>
) : () -> Unit {
    override fun invoke() {
        dragMode.value = null
    }
}
