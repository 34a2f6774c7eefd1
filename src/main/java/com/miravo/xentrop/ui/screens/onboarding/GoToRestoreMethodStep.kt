/*
 * Calls goToStep with RESTORE_METHOD, the same target that BackFromRestoreQr uses.
 */
package com.miravo.xentrop.ui.screens.onboarding

internal class GoToRestoreMethodStep(
    private val viewModel: OnboardingViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.goToStep(OnboardingStep.RESTORE_METHOD)
    }
}
