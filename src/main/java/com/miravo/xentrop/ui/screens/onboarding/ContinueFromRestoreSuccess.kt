/*
 * Calls completeRestoreAndLaunch, the same view-model call that CompleteRestoreAndLaunch makes.
 */
package com.miravo.xentrop.ui.screens.onboarding

internal class ContinueFromRestoreSuccess(
    private val viewModel: OnboardingViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.completeRestoreAndLaunch()
    }
}
