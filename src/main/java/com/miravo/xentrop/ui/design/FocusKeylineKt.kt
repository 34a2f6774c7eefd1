package com.miravo.xentrop.ui.design

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * Focus keyline — draws a hairline at the top or bottom of [this] with opacity [alpha].
 *
 * @param enabled Gate for rendering the keyline.
 * @param width   Stroke width (dp).
 * @param color   Base stroke color (alpha is overridden by [alpha]).
 * @param alpha   Stroke opacity.
 * @param atTop   When true the line is drawn at the top edge; when false at the bottom.
 */
fun Modifier.focusKeyline(
    enabled: Boolean,
    width: Dp,
    color: Color,
    alpha: Float,
    atTop: Boolean,
): Modifier = if (!enabled) {
    // When disabled, the receiver is returned unchanged and no draw step is added.
    this
} else {
    drawBehind {
        val w = width.toPx()
        val lineColor = color.copy(alpha = alpha)
        // The line is centered half a stroke inside the edge so the whole stroke stays in bounds;
        // a 2px stroke at the top sits at y = 1.
        val y = if (atTop) w * 0.5f else size.height - w * 0.5f
        drawLine(
            color = lineColor,
            start = Offset(0f, y),
            end = Offset(size.width, y),
            strokeWidth = w,
        )
    }
}
