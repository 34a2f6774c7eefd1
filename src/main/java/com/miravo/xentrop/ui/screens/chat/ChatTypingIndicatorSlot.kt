/*
 * Wraps the typing indicator as a lazy-list item by calling ChatTypingIndicatorItem with the chat
 * view model it was built with.
 */
package com.miravo.xentrop.ui.screens.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ChatTypingIndicatorSlot(
    private val viewModel: ChatViewModel,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        ChatTypingIndicatorItem(
            viewModel = viewModel,
        )
    }
}
