/*
 * Tells the view model to save the profile when invoked.
 */
package com.miravo.xentrop.ui.screens.onboarding

internal class OnboardingScreenSaveProfile(
    private val viewModel: OnboardingViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.saveProfile()
    }
}
