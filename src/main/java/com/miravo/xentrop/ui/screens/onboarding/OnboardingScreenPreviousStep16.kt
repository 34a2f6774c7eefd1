package com.miravo.xentrop.ui.screens.onboarding

/**
 * Back action whose behaviour matches PreviousStep13, PreviousStep21 and PreviousStep27 exactly.
 */
internal class OnboardingScreenPreviousStep16(
    private val viewModel: OnboardingViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.previousStep()
    }
}
