/*
 * String callback that forwards each received value unchanged to updateRestorePassword on the view
 * model.
 */
package com.miravo.xentrop.ui.screens.onboarding

internal class UpdateRestorePassword(
    private val viewModel: OnboardingViewModel
) : (String) -> Unit {
    override fun invoke(it: String) {
        viewModel.updateRestorePassword(it)
    }
}
