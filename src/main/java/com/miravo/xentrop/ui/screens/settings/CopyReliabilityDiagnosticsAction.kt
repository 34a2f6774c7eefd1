/*
 * Adapts the settings view model's diagnostics copy call to a plain no-argument callback.
 */
package com.miravo.xentrop.ui.screens.settings

class CopyReliabilityDiagnosticsAction(
    private val viewModel: SettingsViewModel
) : () -> Unit {
    override fun invoke() = viewModel.copyReliabilityDiagnostics()
}
