package com.miravo.xentrop.ui.components

/**
 * Passes all three arguments through unchanged, and mimeType and fileName may be null.
 */
internal suspend fun loadInlinePreview(
    filePath: String,
    mimeType: String?,
    fileName: String?,
): DocumentBubbleInlinePreview =
    loadDocumentBubbleInlinePreview(
        filePath = filePath,
        mimeType = mimeType,
        fileName = fileName,
    )
