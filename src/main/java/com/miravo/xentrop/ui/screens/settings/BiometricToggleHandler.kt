/*
 * Switch callback that passes the new App Lock state straight to the view model.
 */
package com.miravo.xentrop.ui.screens.settings

internal class BiometricToggleHandler(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setBiometricEnabled(enabled)
    }
}
