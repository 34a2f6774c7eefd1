/*
 * Adapts ChatViewModel.setContactBlocked into a plain (Boolean) -> Unit callback and passes each
 * blocked flag through unchanged.
 */
package com.miravo.xentrop.ui.screens.chat

internal class ChatMainBodyContactBlockedHandler(
    private val viewModel: ChatViewModel
) : (Boolean) -> Unit {
    override fun invoke(isBlocked: Boolean) {
        viewModel.setContactBlocked(isBlocked)
    }
}
