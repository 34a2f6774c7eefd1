/*
 * Passes each status message edit to the view model as typed.
 */
package com.miravo.xentrop.ui.screens.onboarding

internal class OnboardingScreenUpdateStatusMessage(
    private val viewModel: OnboardingViewModel,
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        viewModel.updateStatusMessage(value)
    }
}
