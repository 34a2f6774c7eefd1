/*
 * Passes each edit of the backup password confirmation to the view model.
 */
package com.miravo.xentrop.ui.screens.onboarding

internal class OnboardingScreenUpdateBackupPasswordConfirm(
    private val viewModel: OnboardingViewModel,
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        viewModel.updateBackupPasswordConfirm(value)
    }
}
