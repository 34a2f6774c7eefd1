/*
 * Pauses the barcode view held in the shared state when the Compose effect is disposed, and does
 * nothing while the state is null.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.journeyapps.barcodescanner.DecoratedBarcodeView

class TerraCameraPreviewDisposable(
    private val barcodeViewState: MutableState<DecoratedBarcodeView?>,
) : DisposableEffectResult {
    override fun dispose() {
        barcodeViewState.value?.pause()
    }
}
