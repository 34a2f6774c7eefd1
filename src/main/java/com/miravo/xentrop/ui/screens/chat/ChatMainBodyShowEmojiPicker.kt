/*
 * Switches from the quick reactions bar to the full emoji picker by hiding the bar and then
 * showing the picker.
 */
package com.miravo.xentrop.ui.screens.chat

import androidx.compose.runtime.MutableState

internal class ChatMainBodyShowEmojiPicker(
    private val showReactionsBarState: MutableState<Boolean>,
    private val showEmojiPickerState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showReactionsBarState.value = false
        showEmojiPickerState.value = true
    }
}
