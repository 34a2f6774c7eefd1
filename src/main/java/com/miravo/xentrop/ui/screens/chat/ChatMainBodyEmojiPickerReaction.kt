/*
 * Applies an emoji chosen in the full picker to the message whose ID was fixed at construction,
 * then hides the picker, drops the popup anchor and clears the selection.
 */
package com.miravo.xentrop.ui.screens.chat

import androidx.compose.runtime.MutableState

internal class ChatMainBodyEmojiPickerReaction(
    private val viewModel: ChatViewModel,
    private val selectedMsgId: String,
    private val showEmojiPickerState: MutableState<Boolean>,
    private val reactionPopupAnchorState: MutableState<ReactionPopupAnchor?>,
    private val selectedMessageIdsState: MutableState<Set<String>>
) : (String) -> Unit {
    override fun invoke(emoji: String) {
        // The reaction is recorded before the UI state is cleared; later selection changes do not
        // change which message it targets.
        viewModel.addReaction(selectedMsgId, emoji)
        showEmojiPickerState.value = false
        reactionPopupAnchorState.value = null
        selectedMessageIdsState.value = emptySet()
    }
}
