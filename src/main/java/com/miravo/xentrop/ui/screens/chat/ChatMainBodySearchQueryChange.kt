/*
 * Hands each search text change unaltered to the view model's updateSearchQuery.
 */
package com.miravo.xentrop.ui.screens.chat

internal class ChatMainBodySearchQueryChange(
    private val viewModel: ChatViewModel,
) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.updateSearchQuery(query)
    }
}
