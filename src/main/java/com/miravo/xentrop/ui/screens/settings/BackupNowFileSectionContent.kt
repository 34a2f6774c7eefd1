/*
 * Wraps BackupNowFileSection as a ColumnScope content lambda, holding the title, its change
 * callback, the file name preview and the colors given at construction.
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal class BackupNowFileSectionContent(
    private val backupTitle: String,
    private val onBackupTitleChange: (String) -> Unit,
    private val fileNamePreview: String,
    private val colors: BackupColors
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // The ColumnScope argument is not passed on, so the section lays itself out without it.
        BackupNowFileSection(backupTitle, onBackupTitleChange, fileNamePreview, colors)
    }
}
