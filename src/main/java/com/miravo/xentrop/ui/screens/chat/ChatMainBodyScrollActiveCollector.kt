/*
 * Collects the list's scroll-active flag, mirrors it into ChatScrollRuntime and records gesture
 * start and end metrics. When scrolling starts, it also closes any open reaction UI by writing the
 * shared Compose states passed in.
 */
package com.miravo.xentrop.ui.screens.chat

import androidx.compose.runtime.MutableState
import com.miravo.xentrop.ui.components.ChatScrollRuntime
import kotlinx.coroutines.flow.FlowCollector

internal class ChatMainBodyScrollActiveCollector(
    private val showReactionsBar: MutableState<Boolean>,
    private val reactionPopupAnchor: MutableState<ReactionPopupAnchor?>,
    private val showEmojiPicker: MutableState<Boolean>,
    private val selectedMessageIds: MutableState<Set<String>>
) : FlowCollector<Boolean> {
    override suspend fun emit(active: Boolean) {
        // The runtime flag is set for both true and false, before any metrics or UI changes.
        ChatScrollRuntime.setScrollActive(active)
        if (active) {
            ChatScrollDebugMetrics.recordScrollGestureStart()
            // A scroll gesture closes any open reaction bar or emoji picker.
            if (showReactionsBar.value) {
                showReactionsBar.value = false
                // The anchor is cleared with the bar, so no popup keeps a position for a bar that
                // is now hidden.
                reactionPopupAnchor.value = null
            }
            if (showEmojiPicker.value) {
                showEmojiPicker.value = false
                reactionPopupAnchor.value = null
                // Closing the emoji picker also empties the message selection; the reactions-bar
                // branch leaves the selection alone.
                selectedMessageIds.value = emptySet()
            }
        } else {
            ChatScrollDebugMetrics.recordScrollGestureEnd()
        }
    }
}
