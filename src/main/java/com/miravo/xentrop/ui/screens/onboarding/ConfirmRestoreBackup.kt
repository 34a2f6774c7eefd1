/*
 * Forwards each no-argument invocation to the view model's confirmRestoreBackup.
 */
package com.miravo.xentrop.ui.screens.onboarding

internal class ConfirmRestoreBackup(
    private val viewModel: OnboardingViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.confirmRestoreBackup()
    }
}
