/*
 * Back callback: each invocation calls previousStep on the held view model.
 */
package com.miravo.xentrop.ui.screens.onboarding

internal class PreviousStep(
    private val viewModel: OnboardingViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.previousStep()
    }
}
