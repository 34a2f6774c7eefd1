/*
 * Switch callback for notifications: turning on writes to the view model at once, while turning
 * off only records Notifications as the pending target, leaving the change to whatever reads
 * pendingTurnOffTarget.
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class NotificationsToggleHandler(
    private val viewModel: SettingsViewModel,
    private val pendingTurnOffTarget: MutableState<AppSettingTurnOffTarget?>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        if (enabled) {
            viewModel.setNotificationsEnabled(true)
        } else {
            pendingTurnOffTarget.value = AppSettingTurnOffTarget.Notifications
        }
    }
}
