/*
 * Adapts an optional download-retry callback into an Offset handler that ignores the tap position.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.ui.geometry.Offset

class TerraMediaRetryDownloadOffset(
    private val onRetryDownload: (() -> Unit)?
) : (Offset) -> Unit {

    override fun invoke(offset: Offset) {
        // A null callback makes every tap do nothing.
        onRetryDownload?.invoke()
    }

}
