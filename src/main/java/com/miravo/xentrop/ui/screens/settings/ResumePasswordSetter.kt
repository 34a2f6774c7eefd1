/*
 * Copies each string it receives into the resumePassword state, replacing whatever text was stored
 * before.
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class ResumePasswordSetter(private val resumePassword: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        resumePassword.value = it
    }
}
