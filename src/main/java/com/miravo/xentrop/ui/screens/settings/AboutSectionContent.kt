/*
 * Renders the About rows of the settings screen: the ColumnScope invoke reads the current
 * SettingsUiState and emits two items, app version and protocol version, whose taps do nothing.
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Info
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.miravo.xentrop.ui.components.TerraSettingsItem

internal class AboutSectionContent(private val uiState: State<SettingsUiState>) {
    @Composable
    operator fun ColumnScope.invoke() {
        TerraSettingsItem(
            icon = Icons.Filled.Info,
            title = "Version",
            subtitle = uiState.value.appVersion,
            onClick = VersionNoOpAction
        )
        // protocolVersion is shown with a "v" prefix, so a value of 3 renders as "v3".
        TerraSettingsItem(
            icon = Icons.Filled.Code,
            title = "Protocol",
            subtitle = "v${uiState.value.protocolVersion}",
            onClick = ProtocolNoOpAction
        )
    }
}
