/*
 * Draws a barcode scanner overlay on a Compose canvas. It places a square scan window centred
 * horizontally and raised 60dp above the vertical centre, then tints everything outside that
 * window. It adds L-shaped brackets at the four corners and a horizontal scan line whose position
 * follows a progress state. The class is a function of DrawScope, so it can be passed where a draw
 * lambda is expected. Each call recomputes the geometry from the current canvas size and reads the
 * progress value at draw time.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

private class TerraScannerOverlayDraw(
    private val scanSizePx: Float,
    private val overlayColor: Color,
    private val cornerColor: Color,
    private val cornerLengthPx: Float,
    private val cornerWidthPx: Float,
    private val scanLineColor: Color,
    private val scanProgress: State<Float>,
) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        val canvasWidth = drawScope.size.width
        val canvasHeight = drawScope.size.height

        val scanLeft = (canvasWidth - scanSizePx) / 2
        // The top edge is half the spare height minus 60dp; for example, a 1920px canvas, a 600px
        // window and 60dp at a density of 3 (180px) give 660 - 180 = 480.
        val scanTop = (canvasHeight - scanSizePx) / 2 - with(drawScope) { 60.dp.toPx() }
        val scanRight = scanLeft + scanSizePx
        // The mask rectangles below use these edges. The top and bottom strips span the full
        // width, while the left and right strips cover only the window's height, so the four
        // strips tile around the window without overlapping.
        val scanBottom = scanTop + scanSizePx

        // Overlay around scan area
        // Top
        drawScope.drawRect(
            overlayColor,
            Offset(0f, 0f),
            Size(canvasWidth, scanTop),
        )
        // Bottom
        drawScope.drawRect(
            overlayColor,
            Offset(0f, scanBottom),
            Size(canvasWidth, canvasHeight - scanBottom),
        )
        // Left
        drawScope.drawRect(
            overlayColor,
            Offset(0f, scanTop),
            Size(scanLeft, scanSizePx),
        )
        // Right
        drawScope.drawRect(
            overlayColor,
            Offset(scanRight, scanTop),
            Size(canvasWidth - scanRight, scanSizePx),
        )

        // Corner brackets
        val cl = cornerLengthPx
        val cw = cornerWidthPx

        // Top-left
        drawScope.drawLine(
            cornerColor,
            Offset(scanLeft, scanTop + cl),
            Offset(scanLeft, scanTop),
            cw,
        )
        // This segment starts at the corner point the previous one ended on, so the two form an L
        // that is cl long on each arm and cw thick.
        drawScope.drawLine(
            cornerColor,
            Offset(scanLeft, scanTop),
            Offset(scanLeft + cl, scanTop),
            cw,
        )

        // Top-right
        drawScope.drawLine(
            cornerColor,
            Offset(scanRight - cl, scanTop),
            Offset(scanRight, scanTop),
            cw,
        )
        drawScope.drawLine(
            cornerColor,
            Offset(scanRight, scanTop),
            Offset(scanRight, scanTop + cl),
            cw,
        )

        // Bottom-left
        drawScope.drawLine(
            cornerColor,
            Offset(scanLeft, scanBottom - cl),
            Offset(scanLeft, scanBottom),
            cw,
        )
        drawScope.drawLine(
            cornerColor,
            Offset(scanLeft, scanBottom),
            Offset(scanLeft + cl, scanBottom),
            cw,
        )

        // Bottom-right
        drawScope.drawLine(
            cornerColor,
            Offset(scanRight - cl, scanBottom),
            Offset(scanRight, scanBottom),
            cw,
        )
        drawScope.drawLine(
            cornerColor,
            Offset(scanRight, scanBottom - cl),
            Offset(scanRight, scanBottom),
            cw,
        )

        // Scan line
        val lineY = scanTop + scanSizePx * scanProgress.value
        // Progress 0 puts the line at scanTop and 1 at scanBottom; for example, 0.5 in a 600px
        // window puts it 300px down. The line is inset 20dp from each side and is 2dp thick.
        drawScope.drawLine(
            scanLineColor,
            Offset(scanLeft + with(drawScope) { 20.dp.toPx() }, lineY),
            Offset(scanRight - with(drawScope) { 20.dp.toPx() }, lineY),
            with(drawScope) { 2.dp.toPx() },
        )
    }
}
