/*
 * Click action that sets the shared showBlockConfirm state to true and changes nothing else.
 */
package com.miravo.xentrop.ui.screens.chat

import androidx.compose.runtime.MutableState

internal class ShowBlockConfirmAction(
    private val showBlockConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showBlockConfirm.value = true
    }
}
