/*
 * Asks the view model to resend the verification code when invoked.
 */
package com.miravo.xentrop.ui.screens.onboarding

internal class OnboardingScreenResendCode(
    private val viewModel: OnboardingViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.resendCode()
    }
}
