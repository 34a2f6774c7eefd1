/*
 * Draws a full-width 0.5 dp line in rimColor along the bottom edge. The stroke is centered on y =
 * size.height, so half of it lies below the bounds.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

internal class SelectionDividerDrawer(private val rimColor: Color) : (DrawScope) -> Unit {
    override fun invoke(drawBehind: DrawScope) {
        drawBehind.drawLine(
            color = rimColor,
            start = Offset(0f, drawBehind.size.height),
            end = Offset(drawBehind.size.width, drawBehind.size.height),
            strokeWidth = with(drawBehind) { 0.5.dp.toPx() },
        )
    }
}
