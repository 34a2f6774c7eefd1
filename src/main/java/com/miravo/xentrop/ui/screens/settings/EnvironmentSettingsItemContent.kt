/*
 * Shows which relay environment is active and, for a non-default one, adds a reset row. The info
 * row's icon and subtitle switch on isDefaultEnvironment. Tapping the reset row only sets
 * showResetEnvDialog to true; showing the dialog and doing the reset are left to code that
 * observes that state.
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.miravo.xentrop.ui.components.TerraSettingsItem

internal class EnvironmentSettingsItemContent(
    private val uiState: State<SettingsUiState>,
    private val showResetEnvDialog: MutableState<Boolean>
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // The default environment shows a globe icon and the bare relay; any other shows a lock
        // icon and "Private Environment • " before the relay.
        TerraSettingsItem(
            icon = if (uiState.value.isDefaultEnvironment) Icons.Filled.Language else Icons.Filled.Lock,
            title = uiState.value.environmentName,
            subtitle = if (uiState.value.isDefaultEnvironment) uiState.value.environmentRelay else "Private Environment • ${uiState.value.environmentRelay}",
            onClick = EnvironmentNoOpAction
        )
        if (!uiState.value.isDefaultEnvironment) {
            // remember keeps one ShowResetEnvDialogAction across recompositions; it holds the
            // MutableState object itself, so later writes still reach the caller's state.
            TerraSettingsItem(
                icon = Icons.Filled.RestartAlt,
                title = "Reset to Xentrop Cloud",
                subtitle = "Switch back to the default relay",
                onClick = remember { ShowResetEnvDialogAction(showResetEnvDialog) }
            )
        }
    }
}
