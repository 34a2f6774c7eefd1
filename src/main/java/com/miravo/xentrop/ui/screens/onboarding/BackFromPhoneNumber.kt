package com.miravo.xentrop.ui.screens.onboarding

/**
 * Steps back through the view model, the same call as PreviousStep and the other BackFrom classes.
 */
internal class BackFromPhoneNumber(
    private val viewModel: OnboardingViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.previousStep()
    }
}
