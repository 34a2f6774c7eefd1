/*
 * Starts the public onboarding flow on the view model when invoked.
 */
package com.miravo.xentrop.ui.screens.onboarding

internal class OnboardingScreenStartPublicOnboarding(
    private val viewModel: OnboardingViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.startPublicOnboarding()
    }
}
