/*
 * Passes a picked photo Uri to the view model; a null Uri is ignored.
 */
package com.miravo.xentrop.ui.screens.onboarding

import android.net.Uri

internal class OnboardingScreenSaveProfilePhoto(
    private val viewModel: OnboardingViewModel,
) : Function1<Uri?, Unit> {
    override fun invoke(value: Uri?) {
        value?.let(viewModel::saveProfilePhoto)
    }
}
