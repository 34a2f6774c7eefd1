/*
 * Each no-argument invocation calls startRestore on the held view model.
 */
package com.miravo.xentrop.ui.screens.onboarding

internal class StartRestore(
    private val viewModel: OnboardingViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.startRestore()
    }
}
