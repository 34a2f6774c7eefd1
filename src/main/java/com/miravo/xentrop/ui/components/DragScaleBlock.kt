/*
 * Sets a graphics layer's vertical translation from the shared drag offset and scales both axes
 * equally by the fixed drag scale.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.graphics.GraphicsLayerScope

private class DragScaleBlock(
    private val dragScale: Float,
    private val dragOffsetY: MutableFloatState
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.translationY = dragOffsetY.floatValue
        graphicsLayer.scaleX = dragScale
        graphicsLayer.scaleY = dragScale
    }
}
