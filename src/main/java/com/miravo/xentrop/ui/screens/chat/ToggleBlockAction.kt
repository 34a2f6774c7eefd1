/*
 * Click action that clears showBlockConfirm, then calls onBlockToggle with the inverse of the
 * captured blocked state, so a blocked contact sends false.
 */
package com.miravo.xentrop.ui.screens.chat

import androidx.compose.runtime.MutableState

internal class ToggleBlockAction(
    private val onBlockToggle: (Boolean) -> Unit,
    private val isContactBlocked: Boolean,
    private val showBlockConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showBlockConfirm.value = false
        onBlockToggle(!isContactBlocked)
    }
}
