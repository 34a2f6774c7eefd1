/*
 * Jumps straight to RESTORE_METHOD through goToStep instead of calling previousStep.
 */
package com.miravo.xentrop.ui.screens.onboarding

internal class BackFromRestoreQr(
    private val viewModel: OnboardingViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.goToStep(OnboardingStep.RESTORE_METHOD)
    }
}
