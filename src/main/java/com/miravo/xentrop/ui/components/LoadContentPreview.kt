/*
 * Loads a document's content preview, passing along the name currently held in the given
 * preview-info state.
 */
package com.miravo.xentrop.ui.components

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.State

internal suspend fun loadContentPreview(
    context: Context,
    uri: Uri,
    mimeType: String,
    info: State<DocumentPreviewInfo>
): DocumentContentPreview =
    loadDocumentContentPreview(context, uri, mimeType, info.value.name)
