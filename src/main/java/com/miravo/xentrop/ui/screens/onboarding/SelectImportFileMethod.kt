/*
 * Selects RestoreMethod.IMPORT_FILE by calling selectRestoreMethod on each invocation.
 */
package com.miravo.xentrop.ui.screens.onboarding

internal class SelectImportFileMethod(
    private val viewModel: OnboardingViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.selectRestoreMethod(RestoreMethod.IMPORT_FILE)
    }
}
