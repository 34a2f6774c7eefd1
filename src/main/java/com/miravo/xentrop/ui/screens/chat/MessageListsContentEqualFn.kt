/*
 * Wraps the model's messageListsContentEqual as a two-list predicate object, passing both lists
 * through unchanged.
 */
package com.miravo.xentrop.ui.screens.chat

internal class MessageListsContentEqualFn(
    private val model: ChatViewModel
) : (List<MessageUiModel>, List<MessageUiModel>) -> Boolean {
    override fun invoke(
        a: List<MessageUiModel>,
        b: List<MessageUiModel>
    ): Boolean = model.messageListsContentEqual(a, b)
}
