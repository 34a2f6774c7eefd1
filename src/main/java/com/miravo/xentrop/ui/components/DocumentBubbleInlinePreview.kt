/*
 * An inline document-bubble preview is either a text snippet or a PDF page bitmap.
 */
package com.miravo.xentrop.ui.components

import android.graphics.Bitmap

internal sealed interface DocumentBubbleInlinePreview {
    data class TextSnippet(val text: String) : DocumentBubbleInlinePreview
    data class PdfPage(val bitmap: Bitmap) : DocumentBubbleInlinePreview
}
