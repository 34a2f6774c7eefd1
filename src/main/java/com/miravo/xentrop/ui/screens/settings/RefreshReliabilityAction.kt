/*
 * No-argument callback that asks the settings view model to refresh reliability.
 */
package com.miravo.xentrop.ui.screens.settings

class RefreshReliabilityAction(
    private val viewModel: SettingsViewModel
) : () -> Unit {
    override fun invoke() = viewModel.refreshReliability()
}
