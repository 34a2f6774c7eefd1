/*
 * Tests pure UI helpers without Android: link extraction from text, the crop frame's hit-testing,
 * clamping and fraction reporting, and QR encoding, checked by decoding the matrix with ZXing.
 */
package com.miravo.xentrop.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.miravo.xentrop.ui.components.CropDragMode
import com.miravo.xentrop.ui.components.constrainMove
import com.miravo.xentrop.ui.components.constrainResize
import com.miravo.xentrop.ui.components.encodeQrMatrix
import com.miravo.xentrop.ui.components.extractFirstUrl
import com.miravo.xentrop.ui.components.normalizeCrop
import com.miravo.xentrop.ui.components.resolveCropDragMode
import com.miravo.xentrop.ui.media.NormalizedCropRect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ComponentRulesTest {
    @Test
    fun firstLinkIsFoundWithoutTrailingPunctuation() {
        // The sentence's full stop is dropped and only the first of the two links is returned.
        assertEquals("https://a.example/p?q=1", extractFirstUrl("see https://a.example/p?q=1. and http://b.example"))
        // The enclosing parentheses are not part of the link.
        assertEquals("http://b.example/x", extractFirstUrl("(http://b.example/x)"))
        // Without a scheme the text does not count as a link.
        assertNull(extractFirstUrl("no link, just www.example.com"))
    }

    @Test
    fun cropFrameStaysOnThePictureAndReportsFractions() {
        // The picture is 400 wide and 300 high, from y = 100 to y = 400.
        val picture = Rect(0f, 100f, 400f, 400f)
        val frame = Rect(100f, 150f, 300f, 350f)
        // Corners resize, the inside moves, the outside does nothing.
        assertEquals(CropDragMode.TopStart, resolveCropDragMode(Offset(110f, 160f), frame))
        assertEquals(CropDragMode.BottomEnd, resolveCropDragMode(Offset(295f, 345f), frame))
        assertEquals(CropDragMode.Move, resolveCropDragMode(Offset(200f, 250f), frame))
        // A point outside the frame starts no drag at all.
        assertNull(resolveCropDragMode(Offset(390f, 110f), frame))
        // A move past the edge is pushed back without shrinking the frame.
        assertEquals(Rect(200f, 200f, 400f, 400f), constrainMove(picture, frame.translate(150f, 100f)))
        // A resize is clamped to the picture and never collapses below the minimum size.
        assertEquals(Rect(0f, 100f, 300f, 350f), constrainResize(picture, Rect(-50f, 20f, 300f, 350f)))
        // Only 10 wide, the frame is widened to the minimum width of 64.
        val collapsed = constrainResize(picture, Rect(300f, 150f, 310f, 350f))
        assertEquals(64f, collapsed.width)
        // Across: 100/400 = 0.25 and 300/400 = 0.75; down, from the picture's top: 50/300 = 1/6
        // and 250/300 = 5/6.
        assertEquals(NormalizedCropRect(0.25f, 1f / 6f, 0.75f, 5f / 6f), normalizeCrop(frame, picture))
    }

    @Test
    fun qrCodeEncodesItsPayload() {
        val payload = "xentrop://add/3f9a-Zürich"
        val matrix = encodeQrMatrix(payload)!!
        val scale = 4
        // Four blank modules on each side as a quiet zone, each module drawn as 4 × 4 pixels.
        val side = (matrix.width + 8) * scale
        val pixels = IntArray(side * side) { i ->
            val x = i % side / scale - 4
            val y = i / side / scale - 4
            // Opaque black for set modules, −1 (opaque white) for everything else.
            if (x in 0 until matrix.width && y in 0 until matrix.height && matrix[x, y]) 0xFF000000.toInt() else -1
        }
        val bitmap = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(side, side, pixels)))
        // The non-ASCII payload decodes back unchanged.
        assertEquals(payload, QRCodeReader().decode(bitmap).text)
        // An empty payload gives no matrix.
        assertNull(encodeQrMatrix(""))
    }
}
