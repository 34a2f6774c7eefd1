/*
 * Lays out the backup card's action rows in a column: back up, restore, and a shortcut to a
 * discovered backup when the UI state holds one. The rows hold no state of their own. Each row
 * reads the current SettingsUiState. Its clicks write to flags owned by the caller or start the
 * caller's file launcher.
 */
package com.miravo.xentrop.ui.screens.settings

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

@Composable
internal fun ColumnScope.BackupRows(
    backupColors: BackupColors,
    uiStateDelegate: State<SettingsUiState>,
    viewModel: SettingsViewModel,
    showBackupOptionsDelegate: MutableState<Boolean>,
    importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    selectedImportUriDelegate: MutableState<Uri?>,
    showImportPasswordDelegate: MutableState<Boolean>
) {
    // Backup and restore rows are both disabled while either job runs. Clearing the status first
    // drops any message left from an earlier run before the options flag opens.
    BackupActionRow(
        icon = Icons.Default.Backup,
        title = "Back up now",
        detail = "Write encrypted .xbk.",
        enabled = !uiStateDelegate.value.isBackingUp && !uiStateDelegate.value.isRestoring,
        colors = backupColors,
        onClick = {
            viewModel.clearBackupStatus()
            showBackupOptionsDelegate.value = true
        }
    )
    BackupDivider(backupColors)
    BackupActionRow(
        icon = Icons.Default.Restore,
        title = "Restore backup",
        detail = "Validate, review, apply.",
        enabled = !uiStateDelegate.value.isBackingUp && !uiStateDelegate.value.isRestoring,
        colors = backupColors,
        onClick = {
            viewModel.clearBackupStatus()
            importLauncher.launch(arrayOf("*/*"))
        }
    )

    // Offer a shortcut to a backup file found automatically, if any.
    uiStateDelegate.value.latestDiscoveredBackupUri?.let { discoveredUri ->
        BackupDivider(backupColors)
        // Unlike the manual restore, this row skips both the launcher and clearBackupStatus. It
        // parses the stored string into a Uri and opens the password prompt directly. The detail
        // falls back to ".xbk backup" when no name is known.
        BackupActionRow(
            icon = Icons.Default.Search,
            title = "Use discovered backup",
            detail = uiStateDelegate.value.latestDiscoveredBackupName ?: ".xbk backup",
            enabled = !uiStateDelegate.value.isBackingUp && !uiStateDelegate.value.isRestoring,
            colors = backupColors,
            onClick = {
                selectedImportUriDelegate.value = Uri.parse(discoveredUri)
                showImportPasswordDelegate.value = true
            }
        )
    }
}
