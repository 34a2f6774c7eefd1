/*
 * String callback that stores each received value into the newPw state it was given.
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class NewPasswordRepeatSetter(private val newPw: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        newPw.value = it
    }
}
