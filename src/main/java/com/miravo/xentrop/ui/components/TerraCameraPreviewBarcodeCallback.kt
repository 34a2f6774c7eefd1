/*
 * Passes the decoded text of each barcode result to the string handler, skipping null results and
 * null text.
 */
package com.miravo.xentrop.ui.components

import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult

private class TerraCameraPreviewBarcodeCallback(
    private val onResult: (String) -> Unit,
) : BarcodeCallback {
    override fun barcodeResult(result: BarcodeResult?) {
        result?.text?.let(onResult)
    }
}
