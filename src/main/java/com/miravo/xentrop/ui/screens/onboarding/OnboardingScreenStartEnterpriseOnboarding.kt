/*
 * Starts the enterprise onboarding flow on the view model when invoked.
 */
package com.miravo.xentrop.ui.screens.onboarding

internal class OnboardingScreenStartEnterpriseOnboarding(
    private val viewModel: OnboardingViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.startEnterpriseOnboarding()
    }
}
