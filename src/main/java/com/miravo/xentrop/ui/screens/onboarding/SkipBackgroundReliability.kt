/*
 * Calls continueReliabilityMode, the same call ContinueReliabilityMode makes, not a separate skip
 * method.
 */
package com.miravo.xentrop.ui.screens.onboarding

internal class SkipBackgroundReliability(
    private val viewModel: OnboardingViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.continueReliabilityMode()
    }
}
