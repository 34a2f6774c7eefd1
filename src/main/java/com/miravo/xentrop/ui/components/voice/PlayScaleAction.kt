/*
 * Sets one uniform graphics-layer scale on both axes: 1.03 while playing and 0.92 while paused, so
 * the glyph grows by 3% or shrinks by 8%.
 */
package com.miravo.xentrop.ui.components.voice

import androidx.compose.ui.graphics.GraphicsLayerScope

internal class PlayScaleAction(private val playing: Boolean) : (GraphicsLayerScope) -> Unit {
    override fun invoke(layerScope: GraphicsLayerScope) {
        val s = if (playing) 1.03f else 0.92f
        layerScope.scaleX = s
        layerScope.scaleY = s
    }
}
