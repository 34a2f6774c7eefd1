/*
 * Cancels a pending deletion by resetting conversationToDelete to null, without touching the
 * conversation itself.
 */
package com.miravo.xentrop.ui.screens.conversations

import androidx.compose.runtime.MutableState

internal class DismissDeleteAction(
    private val conversationToDelete: MutableState<ConversationUiModel?>,
) : () -> Unit {
    override fun invoke() {
        conversationToDelete.value = null
    }
}
