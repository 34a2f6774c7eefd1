/*
 * Function object that calls skipNotifications on the held view model.
 */
package com.miravo.xentrop.ui.screens.onboarding

internal class SkipNotifications(
    private val viewModel: OnboardingViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.skipNotifications()
    }
}
