package com.miravo.xentrop.lists

import android.graphics.ImageFormat
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import com.google.zxing.BarcodeFormat
import com.google.zxing.DecodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.SourceData
import org.junit.Assert.assertNotNull

/** The scanner screens' camera view, found in a window's views. */
fun findScanner(view: View): DecoratedBarcodeView? {
    if (view is DecoratedBarcodeView) return view
    if (view is ViewGroup) for (i in 0 until view.childCount) findScanner(view.getChildAt(i))?.let { return it }
    return null
}

/**
 * Hands [text] to the scanner as a camera frame would: zxing draws its QR into a preview
 * frame's luminance, the view's own decoder reads it, and the result goes to the screen's
 * BarcodeCallback.
 */
fun scan(view: DecoratedBarcodeView, text: String) {
    // A camera frame of the code; a frame the decoder misreads is followed by one at another distance.
    fun frame(size: Int): SourceData {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        val frame = ByteArray(size * size * 3 / 2) { 128.toByte() }
        for (y in 0 until size) for (x in 0 until size) frame[y * size + x] = if (matrix[x, y]) 0 else -1
        return SourceData(frame, size, size, ImageFormat.NV21, 0).apply { cropRect = Rect(0, 0, size, size) }
    }
    val decoder = view.decoderFactory.createDecoder(HashMap<DecodeHintType, Any>())
    val (result, source) = sequenceOf(400, 520, 640).map(::frame)
        .map { decoder.decode(it.createSource()) to it }
        .firstOrNull { it.first != null } ?: (null to frame(400))
    assertNotNull("the frame decodes", result)
    val callback = BarcodeView::class.java.getDeclaredField("callback")
        .apply { isAccessible = true }.get(view.barcodeView) as BarcodeCallback
    callback.barcodeResult(BarcodeResult(result, source))
}
