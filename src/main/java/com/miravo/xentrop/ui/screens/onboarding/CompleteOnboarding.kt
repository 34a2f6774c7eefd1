/*
 * Function object that calls completeOnboarding on the held view model.
 */
package com.miravo.xentrop.ui.screens.onboarding

internal class CompleteOnboarding(
    private val viewModel: OnboardingViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.completeOnboarding()
    }
}
