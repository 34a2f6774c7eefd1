package com.miravo.xentrop.ui.screens.onboarding

/**
 * Steps back through the view model, the same call as the other PreviousStep classes.
 */
internal class OnboardingScreenPreviousStep13(
    private val viewModel: OnboardingViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.previousStep()
    }
}
