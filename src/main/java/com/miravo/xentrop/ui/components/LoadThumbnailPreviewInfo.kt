/*
 * Loads a document's preview info for a thumbnail, passing every argument unchanged to
 * queryDocumentPreviewInfo.
 */
package com.miravo.xentrop.ui.components

import android.content.Context
import android.net.Uri

internal suspend fun loadThumbnailPreviewInfo(
    context: Context,
    uri: Uri,
    mimeType: String
): DocumentPreviewInfo =
    queryDocumentPreviewInfo(context, uri, mimeType)
