/*
 * Asks the view model to send the verification code when invoked.
 */
package com.miravo.xentrop.ui.screens.onboarding

internal class OnboardingScreenSendVerificationCode(
    private val viewModel: OnboardingViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.sendVerificationCode()
    }
}
