/*
 * Returns true only if every URI opens as a stream; a null stream or a thrown exception means not
 * ready, and an empty list gives true.
 */
package com.miravo.xentrop.ui.components

import android.content.Context
import android.net.Uri

internal fun isBatchReady(
    mediaUris: List<Uri>,
    context: Context,
): Boolean =
    mediaUris.all { uri ->
        runCatching {
            // A missing stream counts as not ready
            context.contentResolver.openInputStream(uri)?.use { true } ?: false
        }.getOrDefault(false)
    }
