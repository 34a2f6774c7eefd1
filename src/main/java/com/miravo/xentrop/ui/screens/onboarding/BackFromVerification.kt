package com.miravo.xentrop.ui.screens.onboarding

/**
 * Back action whose behaviour matches BackFromPhoneNumber, BackFromProfileSetup and BackFromBackupSetup exactly.
 */
internal class BackFromVerification(
    private val viewModel: OnboardingViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.previousStep()
    }
}
