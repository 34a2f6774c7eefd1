/*
 * Loads a document's preview info for a card by delegating to queryDocumentPreviewInfo.
 */
package com.miravo.xentrop.ui.components

import android.content.Context
import android.net.Uri

internal suspend fun loadCardPreviewInfo(
    context: Context,
    uri: Uri,
    mimeType: String
): DocumentPreviewInfo =
    queryDocumentPreviewInfo(context, uri, mimeType)
