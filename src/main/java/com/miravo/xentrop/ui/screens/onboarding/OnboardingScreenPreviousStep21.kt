package com.miravo.xentrop.ui.screens.onboarding

/**
 * Calls the view model's previousStep, like every other PreviousStep wrapper here.
 */
internal class OnboardingScreenPreviousStep21(
    private val viewModel: OnboardingViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.previousStep()
    }
}
