/*
 * Jumps the chat list to its newest row, records the resulting viewport as an Idle anchor, and
 * then clears the new-message count.
 */
package com.miravo.xentrop.ui.screens.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal suspend fun scrollToNewestAndRefreshViewport(
    listState: LazyListState,
    viewModel: ChatViewModel,
    stickToNewestAfterJump: MutableState<Boolean>,
    isTranscriptReady: Boolean,
    hasTranscriptRows: Boolean,
    viewportAnchorStore: ChatViewportAnchorStore,
    savedViewportRestoreComplete: MutableState<Boolean>,
    currentMessageCount: State<Int>,
    currentStructureFingerprint: State<Long>,
    savedViewportAnchor: ChatSavedViewportAnchor
) {
    // The stick flag is raised before scrolling, so it is already true while the jump runs.
    stickToNewestAfterJump.value = true
    // This code treats index 0 as the newest row.
    listState.scrollToItem(0)
    // Capture runs only after scrollToItem returns, so the anchor reflects the new position.
    captureViewportAnchor(
        isTranscriptReady,
        hasTranscriptRows,
        listState,
        viewportAnchorStore,
        savedViewportRestoreComplete,
        currentMessageCount,
        currentStructureFingerprint,
        savedViewportAnchor,
        ViewportAnchorCaptureReason.Idle
    )
    // The count is cleared last, so if scrollToItem throws, for example on coroutine cancellation,
    // the count stays as it was.
    viewModel.clearNewMessageCount()
}
