/*
 * Adapts a Boolean consent callback into a call to the settings view model's
 * setBackupPasswordConsent.
 */
package com.miravo.xentrop.ui.screens.settings

internal class BackupPasswordConsentSetter(
    private val viewModel: SettingsViewModel
) : (Boolean) -> Unit {
    override fun invoke(consent: Boolean) {
        viewModel.setBackupPasswordConsent(consent)
    }
}
