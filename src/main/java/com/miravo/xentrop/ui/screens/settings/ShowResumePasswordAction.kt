/*
 * Callback that sets the shared showResumePassword flag to true; repeated calls leave it true.
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class ShowResumePasswordAction(private val showResumePassword: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showResumePassword.value = true
    }
}
