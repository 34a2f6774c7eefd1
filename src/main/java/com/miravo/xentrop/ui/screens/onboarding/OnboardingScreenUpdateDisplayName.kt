/*
 * Passes each display name edit to the view model as typed.
 */
package com.miravo.xentrop.ui.screens.onboarding

internal class OnboardingScreenUpdateDisplayName(
    private val viewModel: OnboardingViewModel,
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        viewModel.updateDisplayName(value)
    }
}
