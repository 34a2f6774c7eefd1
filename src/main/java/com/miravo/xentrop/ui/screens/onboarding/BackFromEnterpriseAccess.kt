/*
 * Wraps the view model as a zero-argument function that calls previousStep.
 */
package com.miravo.xentrop.ui.screens.onboarding

internal class BackFromEnterpriseAccess(
    private val viewModel: OnboardingViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.previousStep()
    }
}
