/*
 * Forwards a send tap directly to the view model's sendMessage.
 */
package com.miravo.xentrop.ui.screens.chat

internal class ChatComposerSendAction(
    private val viewModel: ChatViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.sendMessage()
    }
}
