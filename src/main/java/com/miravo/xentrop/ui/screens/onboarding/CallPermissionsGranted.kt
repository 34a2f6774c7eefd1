/*
 * Reports a granted result by passing true to onCallPermissionsResult on each call.
 */
package com.miravo.xentrop.ui.screens.onboarding

internal class CallPermissionsGranted(
    private val viewModel: OnboardingViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.onCallPermissionsResult(true)
    }
}
