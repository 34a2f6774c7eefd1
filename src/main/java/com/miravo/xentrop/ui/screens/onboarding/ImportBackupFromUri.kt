/*
 * One-argument callback that passes the received Uri unchanged to importBackupFromUri.
 */
package com.miravo.xentrop.ui.screens.onboarding

internal class ImportBackupFromUri(
    private val viewModel: OnboardingViewModel
) : (android.net.Uri) -> Unit {
    override fun invoke(uri: android.net.Uri) {
        viewModel.importBackupFromUri(uri)
    }
}
