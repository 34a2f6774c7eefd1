/*
 * Forwards each call to continueReliabilityMode, which SkipBackgroundReliability also calls.
 */
package com.miravo.xentrop.ui.screens.onboarding

internal class ContinueReliabilityMode(
    private val viewModel: OnboardingViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.continueReliabilityMode()
    }
}
