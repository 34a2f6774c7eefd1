/*
 * Callable that stores each edit of the resume-password field into its shared MutableState.
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class ResumePasswordChanged(
    private val resumePassword: MutableState<String>
) : (String) -> Unit {
    override operator fun invoke(it: String) {
        resumePassword.value = it
    }
}
