/*
 * Each invocation calls completeRestoreAndLaunch, the same call ContinueFromRestoreSuccess makes.
 */
package com.miravo.xentrop.ui.screens.onboarding

internal class CompleteRestoreAndLaunch(
    private val viewModel: OnboardingViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.completeRestoreAndLaunch()
    }
}
