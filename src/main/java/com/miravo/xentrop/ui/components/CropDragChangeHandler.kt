/*
 * Applies each drag delta to the crop rectangle according to the mode chosen at drag start, then
 * stores the result and consumes the pointer change. The start handler writes the mode and the end
 * and cancel handlers clear it, all through this same MutableState.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputChange

internal class CropDragChangeHandler(
    private val cropRectState: MutableState<Rect?>,
    private val dragMode: MutableState<CropDragMode?>,
    private val displayRect: Rect
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, offset: Offset) {
        // With no rectangle there is nothing to move, and the change is left unconsumed.
        val current = cropRectState.value ?: return
        val next =
            when (dragMode.value) {
                CropDragMode.Move -> constrainMove(displayRect, current.translate(offset.x, offset.y))
                // Corner modes shift only the two edges that meet at that corner; for example
                // current (10,10,100,100) with offset (5,-3) gives (15,7,100,100) before
                // constrainResize.
                CropDragMode.TopStart ->
                    constrainResize(
                        displayRect,
                        Rect(current.left + offset.x, current.top + offset.y, current.right, current.bottom)
                    )
                CropDragMode.TopEnd ->
                    constrainResize(
                        displayRect,
                        Rect(current.left, current.top + offset.y, current.right + offset.x, current.bottom)
                    )
                CropDragMode.BottomStart ->
                    constrainResize(
                        displayRect,
                        Rect(current.left + offset.x, current.top, current.right, current.bottom + offset.y)
                    )
                CropDragMode.BottomEnd ->
                    constrainResize(
                        displayRect,
                        Rect(current.left, current.top, current.right + offset.x, current.bottom + offset.y)
                    )
                null -> current
            }
        cropRectState.value = next
        change.consume()
    }
}
