/*
 * Does the same for the quick reactions bar: records the emoji on the fixed message ID, then hides
 * the bar, drops the anchor and empties the selection.
 */
package com.miravo.xentrop.ui.screens.chat

import androidx.compose.runtime.MutableState

internal class ChatMainBodyEmojiReaction(
    private val viewModel: ChatViewModel,
    private val selectedMsgId: String,
    private val showReactionsBarState: MutableState<Boolean>,
    private val reactionPopupAnchorState: MutableState<ReactionPopupAnchor?>,
    private val selectedMessageIdsState: MutableState<Set<String>>
) : (String) -> Unit {
    override fun invoke(emoji: String) {
        viewModel.addReaction(selectedMsgId, emoji)
        // Only the bar flag is reset here; the emoji picker flag is left as it is.
        showReactionsBarState.value = false
        reactionPopupAnchorState.value = null
        selectedMessageIdsState.value = emptySet()
    }
}
