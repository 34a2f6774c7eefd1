/*
 * Passes each country code edit to the view model as entered.
 */
package com.miravo.xentrop.ui.screens.onboarding

internal class OnboardingScreenUpdateCountryCode(
    private val viewModel: OnboardingViewModel,
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        viewModel.updateCountryCode(value)
    }
}
