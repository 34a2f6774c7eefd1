/*
 * Confirms a pending deletion: asks the view model to delete the captured conversation by id, then
 * resets conversationToDelete to null.
 */
package com.miravo.xentrop.ui.screens.conversations

import androidx.compose.runtime.MutableState

internal class DeleteConversationAction(
    private val viewModel: ConversationsViewModel,
    private val conv: ConversationUiModel,
    private val conversationToDelete: MutableState<ConversationUiModel?>,
) : () -> Unit {
    override fun invoke() {
        this.viewModel.deleteConversation(this.conv.id)
        conversationToDelete.value = null
    }
}
