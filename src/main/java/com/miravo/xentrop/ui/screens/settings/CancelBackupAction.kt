/*
 * Adapts SettingsViewModel.cancelBackup into a no-argument function that click handlers can take.
 */
package com.miravo.xentrop.ui.screens.settings

internal class CancelBackupAction(private val viewModel: SettingsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.cancelBackup()
    }
}
