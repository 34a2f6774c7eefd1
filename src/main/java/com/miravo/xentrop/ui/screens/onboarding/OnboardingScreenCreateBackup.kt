/*
 * Forwards a chosen document Uri to the view model to create a backup.
 */
package com.miravo.xentrop.ui.screens.onboarding

import android.net.Uri

internal class OnboardingScreenCreateBackup(
    private val viewModel: OnboardingViewModel,
) : Function1<Uri, Unit> {
    override fun invoke(value: Uri) {
        viewModel.createBackup(value)
    }
}
