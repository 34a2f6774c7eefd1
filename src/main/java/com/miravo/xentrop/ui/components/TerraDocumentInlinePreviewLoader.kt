package com.miravo.xentrop.ui.components

/**
 * Passes the arguments through; a null mimeType or fileName is passed as an empty string, and a
 * file with nothing to preview gives null.
 */
internal suspend fun loadInlinePreview(
    filePath: String,
    mimeType: String?,
    fileName: String?,
): DocumentBubbleInlinePreview? =
    loadDocumentBubbleInlinePreview(
        filePath = filePath,
        mimeType = mimeType.orEmpty(),
        fileName = fileName.orEmpty(),
    )
