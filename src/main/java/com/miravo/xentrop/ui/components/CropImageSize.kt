/*
 * Reads an image's pixel dimensions without decoding its pixels.
 */
package com.miravo.xentrop.ui.components

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.unit.IntSize

internal suspend fun cropImageSize(context: Context, uri: Uri): IntSize {
    val options = BitmapFactory.Options().apply {
        inJustDecodeBounds = true
    }
    // Open or decode failures are swallowed, and the size is then clamped to at least 1 by 1.
    runCatching {
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
    }
    return IntSize(options.outWidth.coerceAtLeast(1), options.outHeight.coerceAtLeast(1))
}
