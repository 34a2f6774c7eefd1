/*
 * Adds each drag delta onto the shared vertical offset state, accumulating it across events.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.runtime.MutableFloatState

private class DragOffsetAccumulator(
    private val dragOffsetY: MutableFloatState
) : (Float) -> Unit {
    override fun invoke(delta: Float) {
        dragOffsetY.floatValue += delta
    }
}
