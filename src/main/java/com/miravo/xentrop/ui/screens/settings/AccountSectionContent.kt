/*
 * Builds the account rows of the settings screen through a ColumnScope invoke. Each row hands its
 * tap to a callback the caller supplies, while titles and subtitles are read from uiState during
 * composition.
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.miravo.xentrop.ui.components.TerraSettingsItem

internal class AccountSectionContent(
    private val onProfileClick: () -> Unit,
    private val onBackupClick: () -> Unit,
    private val onDevicesClick: () -> Unit,
    private val uiState: State<SettingsUiState>
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // An empty display name falls back to the fixed title "Profile".
        TerraSettingsItem(
            icon = Icons.Filled.Person,
            title = uiState.value.userDisplayName.ifEmpty { "Profile" },
            subtitle = "Name, photo, and status",
            onClick = onProfileClick
        )
        // The subtitle takes the first non-empty of backupStatus, then lastBackupSummary, else
        // "Not backed up"; with both empty the row reads "Not backed up".
        TerraSettingsItem(
            icon = Icons.Filled.Backup,
            title = "Backup",
            subtitle = uiState.value.backupStatus.ifEmpty {
                uiState.value.lastBackupSummary.ifEmpty { "Not backed up" }
            },
            onClick = onBackupClick
        )
        TerraSettingsItem(
            icon = Icons.Filled.PhoneAndroid,
            title = "Devices",
            subtitle = "Transfer account to new phone",
            onClick = onDevicesClick
        )
    }
}
