/*
 * Passes each verification code edit to the view model as typed.
 */
package com.miravo.xentrop.ui.screens.onboarding

internal class OnboardingScreenUpdateVerificationCode(
    private val viewModel: OnboardingViewModel,
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        viewModel.updateVerificationCode(value)
    }
}
