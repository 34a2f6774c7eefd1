/*
 * Holds the view model and forwards each no-argument call to its previousStep.
 */
package com.miravo.xentrop.ui.screens.onboarding

internal class BackFromCallPermissions(
    private val viewModel: OnboardingViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.previousStep()
    }
}
