/*
 * Covers document preview states: loading, text snippet, PDF page bitmap or unsupported, where
 * Loading and Unsupported carry no data.
 */
package com.miravo.xentrop.ui.components

import android.graphics.Bitmap

internal sealed interface DocumentContentPreview {
    data object Loading : DocumentContentPreview
    data class TextSnippet(val text: String) : DocumentContentPreview
    data class PdfPage(val bitmap: Bitmap) : DocumentContentPreview
    data object Unsupported : DocumentContentPreview
}
