/*
 * Function object that runs continueEnterpriseName on the held view model.
 */
package com.miravo.xentrop.ui.screens.onboarding

internal class ContinueEnterpriseName(
    private val viewModel: OnboardingViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.continueEnterpriseName()
    }
}
