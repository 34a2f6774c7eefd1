/*
 * Forwards a previous-match tap to the view model's searchPrev.
 */
package com.miravo.xentrop.ui.screens.chat

internal class ChatMainBodySearchPrev(
    private val viewModel: ChatViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.searchPrev()
    }
}
