/*
 * Sends the chosen emoji as a reaction on the group's captured lastMessage through the view model.
 */
package com.miravo.xentrop.ui.screens.chat

internal class ChatMediaGroupRowReactionHandler(
    private val viewModel: ChatViewModel,
    private val lastMessage: MessageUiModel
) : (String) -> Unit {
    override fun invoke(emoji: String) {
        viewModel.addReaction(lastMessage.id, emoji)
    }
}
