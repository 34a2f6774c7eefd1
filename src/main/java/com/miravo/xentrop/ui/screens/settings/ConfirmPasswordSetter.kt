/*
 * Writes every string it receives into newPwConfirm, so Compose readers of that state see the
 * latest text.
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class ConfirmPasswordSetter(private val newPwConfirm: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        newPwConfirm.value = it
    }
}
