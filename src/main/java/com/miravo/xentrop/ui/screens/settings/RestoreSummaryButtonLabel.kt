/*
 * Chooses the restore button text: a partial preview reads "Replace local history", any other
 * preview reads "Restore".
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.RestoreSummaryButtonLabel(preview: RestorePreview) {
    Text(if (preview.isPartial) "Replace local history" else "Restore")
}
