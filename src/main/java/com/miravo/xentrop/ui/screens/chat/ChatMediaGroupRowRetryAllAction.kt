/*
 * Retries each message in the media group whose status is FAILED, with one retryMediaMessage call
 * per message; messages with any other status are left alone.
 */
package com.miravo.xentrop.ui.screens.chat

internal class ChatMediaGroupRowRetryAllAction(
    private val chatItem: ChatListItem.MediaGroup,
    private val viewModel: ChatViewModel
) : () -> Unit {
    override fun invoke() {
        chatItem.messages
            .filter { it.status == MessageStatus.FAILED }
            .forEach { viewModel.retryMediaMessage(it.id) }
    }
}
