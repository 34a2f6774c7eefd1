/*
 * One-argument callback passing the fix string unchanged to the view model's openReliabilityFix.
 */
package com.miravo.xentrop.ui.screens.settings

class OpenReliabilityFixAction(
    private val viewModel: SettingsViewModel
) : (String) -> Unit {
    override fun invoke(fix: String) = viewModel.openReliabilityFix(fix)
}
