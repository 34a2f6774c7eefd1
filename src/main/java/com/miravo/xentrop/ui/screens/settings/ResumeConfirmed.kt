/*
 * Confirm handler for the resume-password dialog: passes the typed password to resumeRestore on
 * the view model, then hides the dialog and clears the password and its visibility flag.
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class ResumeConfirmed(
    private val viewModel: SettingsViewModel,
    private val resumePassword: MutableState<String>,
    private val showResumePassword: MutableState<Boolean>,
    private val resumePasswordVisible: MutableState<Boolean>
) : () -> Unit {
    override operator fun invoke() {
        viewModel.resumeRestore(resumePassword.value)
        showResumePassword.value = false
        resumePassword.value = ""
        resumePasswordVisible.value = false
    }
}
