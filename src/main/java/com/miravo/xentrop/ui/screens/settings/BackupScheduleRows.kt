/*
 * Draws the backup schedule section from the settings UI state: a schedule row always and, unless
 * the schedule is Never, rows for the folder, retention and auto backup. Most row clicks only set
 * a MutableState flag owned by the caller, which decides what to show for it. The folder row
 * launches the folder launcher directly, and the switch writes through the view model. Every value
 * is read again from uiState on each recomposition, so the rows follow state changes without
 * keeping local copies.
 */
package com.miravo.xentrop.ui.screens.settings

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoDelete
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Password
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.miravo.xentrop.service.backup.BackupRetention
import com.miravo.xentrop.service.backup.BackupSchedule

/** Group that owns the schedule rows and their conditional sub-options. */
@Composable
internal fun ColumnScope.BackupScheduleRows(
    uiState: State<SettingsUiState>,
    viewModel: SettingsViewModel,
    backupColors: BackupColors,
    folderLauncher: ManagedActivityResultLauncher<Uri?, Uri?>,
    showSchedulePicker: MutableState<Boolean>,
    showRetentionPicker: MutableState<Boolean>,
    showBackupOptions: MutableState<Boolean>
) {
    // The schedule is stored as a wire-name string; fromWireName turns it back into the enum,
    // whose label() becomes the subtitle.
    val schedule = BackupSchedule.fromWireName(uiState.value.backupSchedule)
    BackupActionRow(
        icon = Icons.Default.Schedule, title = "Schedule",
        subtitle = schedule.label(), backupColors = backupColors,
        onClick = remember { { showSchedulePicker.value = true } }
    )
    // With the schedule set to Never, everything below is skipped and only the schedule row shows.
    if (schedule != BackupSchedule.Never) {
        BackupDivider(backupColors)
        BackupActionRow(
            icon = Icons.Default.Folder, title = "Backup folder",
            subtitle = if (uiState.value.backupFolderUri == null)
                "No folder selected." else "Folder selected.",
            backupColors = backupColors,
            onClick = { folderLauncher.launch(null) }
        )
        BackupDivider(backupColors)
        val retention = BackupRetention.fromWireName(uiState.value.backupRetention)
        BackupActionRow(
            icon = Icons.Default.AutoDelete, title = "Retention",
            subtitle = retention.label(), backupColors = backupColors,
            onClick = remember { { showRetentionPicker.value = true } }
        )
        BackupDivider(backupColors)
        // With a saved password the user gets an opt-in switch for scheduled runs; without one, a
        // blocked row points to the backup options instead.
        if (uiState.value.hasBackupPassword) {
            BackupSwitchRow(
                icon = Icons.Default.Password,
                title = "Allow auto backup",
                subtitle = "Use saved password for scheduled backups.",
                checked = uiState.value.backupAllowScheduledPassword,
                enabled = true,
                backupColors = backupColors,
                onChecked = { viewModel.setBackupAllowScheduledPassword(it) }
            )
        } else {
            BackupActionRow(
                icon = Icons.Default.Key,
                title = "Auto backup blocked",
                subtitle = "Create backup and save password.",
                trailing = !uiState.value.isBackingUp && !uiState.value.isRestoring,
                backupColors = backupColors,
                onClick = remember { { showBackupOptions.value = true } }
            )
        }
    }
}
