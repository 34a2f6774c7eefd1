/*
 * Picks the drag mode from where the press lands on the current crop rectangle, using
 * resolveCropDragMode. With no rectangle the mode becomes null, so the drag is ignored.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

internal class CropDragStartHandler(
    private val cropRectState: MutableState<Rect?>,
    private val dragMode: MutableState<CropDragMode?>
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        dragMode.value = cropRectState.value?.let { rect ->
            resolveCropDragMode(offset, rect)
        }
    }
}
