/*
 * Column content lambda that draws one fixed info row with an image icon, saying the backup keeps
 * metadata and previews rather than the original media files.
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.runtime.Composable

internal class BackupNowInfoRowContent(
    private val colors: BackupColors
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // The title and body text are literal here, so any change to the wording is made on this
        // line.
        BackupNowInfoRow(Icons.Default.Image, "Tiny previews only", "Original audio, image, GIF, and video files are not stored in this .xbk yet. Xentrop keeps message context, metadata, and low-quality visual previews where available.", colors)
    }
}
