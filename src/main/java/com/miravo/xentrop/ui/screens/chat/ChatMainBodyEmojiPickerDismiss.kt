/*
 * Closes the emoji picker without adding a reaction: it hides the picker, drops the popup anchor
 * and empties the message selection.
 */
package com.miravo.xentrop.ui.screens.chat

import androidx.compose.runtime.MutableState

internal class ChatMainBodyEmojiPickerDismiss(
    private val showEmojiPickerState: MutableState<Boolean>,
    private val reactionPopupAnchorState: MutableState<ReactionPopupAnchor?>,
    private val selectedMessageIdsState: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        showEmojiPickerState.value = false
        reactionPopupAnchorState.value = null
        selectedMessageIdsState.value = emptySet()
    }
}
