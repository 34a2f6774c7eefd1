/*
 * Renders the single light-mode switch. checked is true only when themeMode equals "light", so any
 * other stored value shows the switch off. Toggling goes through ThemeModeToggleHandler, and the
 * switch moves once the view model updates themeMode.
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.miravo.xentrop.ui.components.TerraSettingsSwitchItem

internal class ThemeSectionContent(
    private val uiState: State<SettingsUiState>,
    private val viewModel: SettingsViewModel
) {
    @Composable
    operator fun ColumnScope.invoke() {
        TerraSettingsSwitchItem(
            icon = Icons.Filled.Settings,
            title = "Light mode",
            subtitle = "Dark mode is the default",
            checked = uiState.value.themeMode == "light",
            onCheckedChange = ThemeModeToggleHandler(viewModel)
        )
    }
}
