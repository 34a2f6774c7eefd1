/*
 * Zero-argument callback that calls confirmEnterpriseAccess on the view model each time.
 */
package com.miravo.xentrop.ui.screens.onboarding

internal class ConfirmEnterpriseAccess(
    private val viewModel: OnboardingViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.confirmEnterpriseAccess()
    }
}
