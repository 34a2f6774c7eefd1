/*
 * Zero-argument callback that forwards each call to the view model's skipCallPermissions.
 */
package com.miravo.xentrop.ui.screens.onboarding

internal class SkipCallPermissions(
    private val viewModel: OnboardingViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.skipCallPermissions()
    }
}
