/*
 * Holds the name, size text, type label and extension shown in a document preview; fromUriFallback
 * fills these from just a Uri and MIME type, leaving sizeText empty.
 */
package com.miravo.xentrop.ui.components

import android.net.Uri

internal data class DocumentPreviewInfo(
    val name: String,
    val sizeText: String,
    val typeLabel: String,
    val extension: String
) {
    companion object {
        fun fromUriFallback(uri: Uri, mimeType: String): DocumentPreviewInfo {
            // Keeps the text after the last slash of the final path segment, using "Document" if
            // the segment is null or blank; a path ending "/docs/report.pdf" yields "report.pdf".
            val fallbackName = uri.lastPathSegment
                ?.substringAfterLast('/')
                ?.takeIf { it.isNotBlank() }
                ?: "Document"
            return DocumentPreviewInfo(
                name = fallbackName,
                sizeText = "",
                typeLabel = documentTypeLabel(mimeType, fallbackName),
                extension = fileExtensionLabel(fallbackName, mimeType)
            )
        }
    }
}
