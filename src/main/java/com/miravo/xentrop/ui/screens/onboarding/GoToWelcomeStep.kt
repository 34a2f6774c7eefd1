/*
 * Zero-argument callback that calls goToStep with the WELCOME step.
 */
package com.miravo.xentrop.ui.screens.onboarding

internal class GoToWelcomeStep(
    private val viewModel: OnboardingViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.goToStep(OnboardingStep.WELCOME)
    }
}
