package com.miravo.xentrop.ui.screens.onboarding

/**
 * Same behaviour as CompleteRestoreAndLaunch; both call completeRestoreAndLaunch.
 */
internal class CompleteRestoreAndLaunch2(
    private val viewModel: OnboardingViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.completeRestoreAndLaunch()
    }
}
