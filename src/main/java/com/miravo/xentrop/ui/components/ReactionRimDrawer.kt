/*
 * Draws a 0.5 dp outline with 24 dp rounded corners around the whole draw area in rimColor. Both
 * sizes convert to pixels through the DrawScope density on each draw.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

private class ReactionRimDrawer(private val rimColor: Color) : (DrawScope) -> Unit {
    override fun invoke(drawBehind: DrawScope) {
        val rimStroke = Stroke(width = with(drawBehind) { 0.5.dp.toPx() })
        val cornerPx = with(drawBehind) { 24.dp.toPx() }
        drawBehind.drawRoundRect(
            color = rimColor,
            cornerRadius = CornerRadius(cornerPx),
            style = rimStroke,
        )
    }
}
