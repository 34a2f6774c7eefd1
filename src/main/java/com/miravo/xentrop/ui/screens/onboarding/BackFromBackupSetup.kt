/*
 * Steps the onboarding view model back one step when invoked.
 */
package com.miravo.xentrop.ui.screens.onboarding

internal class BackFromBackupSetup(
    private val viewModel: OnboardingViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.previousStep()
    }
}
