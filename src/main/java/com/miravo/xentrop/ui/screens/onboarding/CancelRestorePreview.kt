/*
 * Zero-argument callback that forwards each call to the view model's cancelRestorePreview.
 */
package com.miravo.xentrop.ui.screens.onboarding

internal class CancelRestorePreview(
    private val viewModel: OnboardingViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.cancelRestorePreview()
    }
}
