package com.miravo.xentrop.ui.screens.onboarding

/**
 * Calls the view model's previousStep, like PreviousStep and every other BackFrom wrapper here.
 */
internal class BackFromProfileSetup(
    private val viewModel: OnboardingViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.previousStep()
    }
}
