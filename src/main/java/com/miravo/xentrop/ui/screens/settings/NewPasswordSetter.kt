/*
 * Stores each string passed to it into newPw, overwriting the previous value entirely.
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class NewPasswordSetter(private val newPw: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        newPw.value = it
    }
}
