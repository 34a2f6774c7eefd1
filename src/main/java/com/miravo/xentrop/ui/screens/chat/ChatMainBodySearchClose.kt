/*
 * Forwards a search-bar close action to the view model's closeSearch.
 */
package com.miravo.xentrop.ui.screens.chat

internal class ChatMainBodySearchClose(
    private val viewModel: ChatViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.closeSearch()
    }
}
