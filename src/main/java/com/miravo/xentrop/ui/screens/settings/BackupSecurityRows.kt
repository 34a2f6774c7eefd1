/*
 * Draws the two password rows of the backup section; each click only sets a flag owned by the
 * caller, and whatever reads those flags handles the change-password and forget-confirmation
 * steps.
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Key
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Group that owns the password-management rows. */
@Composable
internal fun ColumnScope.BackupSecurityRows(
    backupColors: BackupColors,
    showChangePassword: MutableState<Boolean>,
    showForgetPasswordConfirm: MutableState<Boolean>
) {
    BackupActionRow(
        icon = Icons.Default.Key, title = "Change password",
        subtitle = "Future backups only.", backupColors = backupColors,
        onClick = remember { { showChangePassword.value = true } }
    )
    BackupDivider(backupColors)
    // Only a confirmation flag is set here, so nothing is forgotten until whatever reads that flag
    // acts.
    BackupActionRow(
        icon = Icons.Default.Delete, title = "Forget saved password",
        subtitle = "Auto backup will stop.", value = true, backupColors = backupColors,
        onClick = remember { { showForgetPasswordConfirm.value = true } }
    )
}
