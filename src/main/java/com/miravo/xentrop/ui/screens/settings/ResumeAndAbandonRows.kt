/*
 * Shows recovery actions for an interrupted restore journal entry, choosing the rows from two
 * flags. With mustResume set, only Resume appears. With failedAfterMutation set and mustResume
 * clear, Resume appears plus a danger-styled Abandon row. With neither flag set, only the divider
 * and the Clear row appear. Every row is disabled while a restore is running.
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Restore
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.miravo.xentrop.service.backup.RestoreJournalEntry

@Composable
internal fun ColumnScope.ResumeAndAbandonRows(
    recovery: RestoreJournalEntry,
    backupColors: BackupColors,
    uiStateDelegate: State<SettingsUiState>,
    showResumePasswordDelegate: MutableState<Boolean>,
    viewModel: SettingsViewModel,
    showAbandonRestoreConfirmDelegate: MutableState<Boolean>
) {
    // The resume row only sets showResumePasswordDelegate. Its action is wrapped in remember, so
    // the same instance survives recompositions.
    if (recovery.mustResume || recovery.failedAfterMutation) {
        BackupActionRow(
            icon = Icons.Default.Restore,
            title = "Resume restore",
            detail = "Finish interrupted restore.",
            enabled = !uiStateDelegate.value.isRestoring,
            colors = backupColors,
            onClick = remember { ShowResumePasswordAction(showResumePasswordDelegate) }
        )
    }

    // A restore that must be resumed cannot be abandoned or cleared.
    if (!recovery.mustResume) {
        BackupDivider(backupColors)
        // Title, detail and danger styling all depend on failedAfterMutation. The entry, view
        // model and confirmation flag are passed to RestoreRecoveryAction to handle the click.
        BackupActionRow(
            icon = Icons.Default.DeleteSweep,
            title = if (recovery.failedAfterMutation) {
                "Abandon failed restore"
            } else {
                "Clear restore recovery"
            },
            detail = if (recovery.failedAfterMutation) {
                "Risky. Resume is safer."
            } else {
                "Remove staged restore files."
            },
            enabled = !uiStateDelegate.value.isRestoring,
            colors = backupColors,
            danger = recovery.failedAfterMutation,
            onClick = RestoreRecoveryAction(recovery, viewModel, showAbandonRestoreConfirmDelegate)
        )
    }
}
