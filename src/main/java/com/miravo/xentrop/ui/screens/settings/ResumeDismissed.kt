/*
 * Dismiss handler for the resume-password dialog: resets the same three states as ResumeConfirmed
 * but skips the restore call on the view model.
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class ResumeDismissed(
    private val showResumePassword: MutableState<Boolean>,
    private val resumePassword: MutableState<String>,
    private val resumePasswordVisible: MutableState<Boolean>
) : () -> Unit {
    override operator fun invoke() {
        showResumePassword.value = false
        resumePassword.value = ""
        resumePasswordVisible.value = false
    }
}
