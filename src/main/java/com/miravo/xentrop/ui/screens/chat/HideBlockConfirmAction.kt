/*
 * Click action that sets the shared showBlockConfirm state to false, clearing the confirmation.
 */
package com.miravo.xentrop.ui.screens.chat

import androidx.compose.runtime.MutableState

internal class HideBlockConfirmAction(
    private val showBlockConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showBlockConfirm.value = false
    }
}
