/*
 * Builds the notification and call switches of the settings screen as a column body. Each switch
 * reads its checked value from the current SettingsUiState and reports changes to
 * SettingsViewModel. Sound and vibration are enabled only while notifications are on. Notification
 * changes go through NotificationsToggleHandler, which gets the same pending turn-off state.
 * Turning off keep-calls-ready only records a pending target in that shared state.
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Vibration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.miravo.xentrop.R
import com.miravo.xentrop.ui.components.TerraSettingsSwitchItem

/**
 * Returns the lambda instead of emitting rows, so the caller decides which column it goes in;
 * uiState.value is read inside the lambda, so each recomposition shows the latest settings.
 */
fun SettingsSectionContent(
    uiState: State<SettingsUiState>,
    viewModel: SettingsViewModel,
    pendingTurnOffTarget: MutableState<AppSettingTurnOffTarget?>
): @Composable ColumnScope.() -> Unit = {
    TerraSettingsSwitchItem(
        icon = Icons.Default.Notifications,
        title = "Notifications",
        subtitle = "Message notifications",
        checked = uiState.value.notificationsEnabled,
        onCheckedChange = NotificationsToggleHandler(viewModel, pendingTurnOffTarget)
    )

    TerraSettingsSwitchItem(
        icon = Icons.Default.MusicNote,
        title = "Sound",
        subtitle = "Notification sound",
        checked = uiState.value.soundEnabled,
        onCheckedChange = {
            viewModel.setSoundEnabled(it)
        },
        enabled = uiState.value.notificationsEnabled
    )

    TerraSettingsSwitchItem(
        icon = Icons.Default.Vibration,
        title = "Vibration",
        subtitle = "Notification vibration",
        checked = uiState.value.vibrationEnabled,
        onCheckedChange = {
            viewModel.setVibrationEnabled(it)
        },
        enabled = uiState.value.notificationsEnabled
    )

    TerraSettingsSwitchItem(
        icon = Icons.Default.Call,
        title = "Keep calls ready",
        subtitle = "Calls and messages stay ready",
        checked = uiState.value.keepCallsReady,
        onCheckedChange = { enabled ->
            if (enabled) {
                // Enabling applies at once. Disabling leaves keepCallsReady unchanged for now, and
                // because checked comes from uiState, the switch stays on until the setting really
                // changes.
                viewModel.setKeepCallsReady(true)
            } else {
                // Turning off needs confirmation first
                pendingTurnOffTarget.value = AppSettingTurnOffTarget.KeepCallsReady
            }
        }
    )

    TerraSettingsSwitchItem(
        icon = Icons.Default.Headphones,
        title = stringResource(R.string.settings_voice_continue_in_background_title),
        subtitle = stringResource(R.string.settings_voice_continue_in_background_subtitle),
        checked = uiState.value.voiceContinueInBackground,
        onCheckedChange = {
            viewModel.setVoiceContinueInBackground(it)
        }
    )
}
