package com.miravo.xentrop.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * Encodes [data] as a QR code (error correction M, no quiet zone of its own) and draws its dark
 * modules on a white rounded tile, so it scans in both themes.
 */
@Composable
fun TerraQrCode(
    data: String,
    size: Dp,
    modifier: Modifier = Modifier,
    foreground: Color = Color.Black,
    background: Color = Color.White
) {
    // Encoded once per payload; an empty payload encodes nothing and leaves the tile blank.
    val matrix = remember(data) { encodeQrMatrix(data) }
    Box(
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(12.dp))
            .background(background)
            .padding(8.dp)
            .semantics { contentDescription = "QR code" }
    ) {
        if (matrix != null) {
            Canvas(modifier = Modifier.size(size - 16.dp)) {
                val cells = matrix.width
                val cell = this.size.minDimension / cells
                for (y in 0 until matrix.height) {
                    for (x in 0 until cells) {
                        if (matrix[x, y]) {
                            drawRect(
                                color = foreground,
                                topLeft = Offset(x * cell, y * cell),
                                // A hair of overlap keeps anti-aliasing seams out between modules.
                                size = Size(cell + 0.5f, cell + 0.5f)
                            )
                        }
                    }
                }
            }
        }
    }
}

internal fun encodeQrMatrix(data: String): BitMatrix? {
    if (data.isEmpty()) return null
    val hints = mapOf(
        EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
        EncodeHintType.MARGIN to 0,
        EncodeHintType.CHARACTER_SET to "UTF-8"
    )
    // Size 0 asks the writer for the bare module grid, one bit per module.
    return QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, 0, 0, hints)
}
