/*
 * Selects RestoreMethod.QR_TRANSFER by calling selectRestoreMethod on each invocation.
 */
package com.miravo.xentrop.ui.screens.onboarding

internal class SelectQrTransferMethod(
    private val viewModel: OnboardingViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.selectRestoreMethod(RestoreMethod.QR_TRANSFER)
    }
}
