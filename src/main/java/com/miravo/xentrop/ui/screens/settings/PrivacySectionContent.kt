/*
 * Renders the privacy rows: a Blocked Contacts item that forwards taps to onBlockListClick, and an
 * App Lock switch wired to the view model through BiometricToggleHandler.
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.miravo.xentrop.ui.components.TerraSettingsItem
import com.miravo.xentrop.ui.components.TerraSettingsSwitchItem

internal class PrivacySectionContent(
    private val onBlockListClick: () -> Unit,
    private val uiState: State<SettingsUiState>,
    private val viewModel: SettingsViewModel
) {
    /**
     * uiState.value is read during composition, so a change to biometricUnlockEnabled recomposes
     * this section and moves the switch.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        TerraSettingsItem(
            icon = Icons.Filled.Block,
            title = "Blocked Contacts",
            subtitle = "Manage blocked contacts",
            onClick = onBlockListClick
        )
        // checked follows uiState, so the switch moves only after the view model updates
        // biometricUnlockEnabled.
        TerraSettingsSwitchItem(
            icon = Icons.Filled.Fingerprint,
            title = "App Lock",
            subtitle = "Require device lock to open",
            checked = uiState.value.biometricUnlockEnabled,
            onCheckedChange = BiometricToggleHandler(viewModel)
        )
    }
}
