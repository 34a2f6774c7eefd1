package com.miravo.xentrop.ui.screens.chat

import kotlin.jvm.internal.Ref

/**
 * Commit policy of the timeline render pipeline: when a new message list may reach the engine,
 * whether it is patched in place or rebuilt, and how many incoming messages arrived while the
 * reader was away from the newest ones.
 */
internal object ChatRenderSupport {

    /**
     * Rendering waits while the user drags the list, or scrolls it away from the newest messages,
     * so the reading position never jumps under a finger or a fling.
     */
    fun shouldDeferRender(scrollState: ChatViewModel.TimelineScrollState): Boolean =
        scrollState.isUserDragging || (scrollState.isScrolling && !scrollState.isFollowingNewest)

    /** Applies the deferred list once rendering is allowed again; a stale candidate is dropped. */
    fun commitPendingIfAllowed(
        pendingRenderCandidate: Ref.ObjectRef<ChatViewModel.PendingRenderCandidate?>,
        trackedConvId: Ref.ObjectRef<String?>,
        model: ChatViewModel,
        prev: Ref.ObjectRef<List<MessageUiModel>>,
        scrollState: ChatViewModel.TimelineScrollState
    ) {
        val candidate = pendingRenderCandidate.element ?: return
        if (shouldDeferRender(scrollState)) return
        pendingRenderCandidate.element = null
        if (candidate.convId != trackedConvId.element) return
        commitRender(
            model = model,
            prev = prev,
            trackedConvId = trackedConvId,
            newMessages = candidate.messages,
            scrollState = scrollState
        )
    }

    /**
     * Puts [newMessages] into the engine: patched in place when only message contents changed,
     * rebuilt when the row structure changed.
     */
    fun commitRender(
        model: ChatViewModel,
        prev: Ref.ObjectRef<List<MessageUiModel>>,
        trackedConvId: Ref.ObjectRef<String?>,
        newMessages: List<MessageUiModel>,
        scrollState: ChatViewModel.TimelineScrollState
    ) {
        val previous = prev.element ?: emptyList()
        model.observeMediaAlbumReadinessForCurrentSession(newMessages)
        val patched = messageListStructureEqual(previous, newMessages) &&
            model.chatEngine.tryPatchInPlaceForSameMessageOrder(previous, newMessages)
        if (patched) {
            ChatScrollDebugMetrics.recordPatchApplied()
        } else {
            model.chatEngine.setFromGroupedList(
                model.buildGroupedChatListItemsForCurrentSession(newMessages),
                trackedConvId.element
            )
            ChatScrollDebugMetrics.recordFullRebuild()
        }
        if (scrollState.isFollowingNewest) {
            ChatScrollDebugMetrics.recordRenderCommitFollowingNewest()
        } else {
            ChatScrollDebugMetrics.recordRenderCommitIdle()
        }
        prev.element = newMessages
    }

    /**
     * Counts the incoming messages newer than the baseline while the reader is not following the
     * newest messages; they feed the "new messages" badge. The baseline then moves to the newest.
     */
    fun accountIncomingGrowth(
        model: ChatViewModel,
        baselineNewestMessageId: Ref.ObjectRef<String?>,
        baselineNewestTimestamp: Ref.ObjectRef<Long?>,
        newMessages: List<MessageUiModel>,
        scrollState: ChatViewModel.TimelineScrollState
    ) {
        val baselineId = baselineNewestMessageId.element
        val baselineTs = baselineNewestTimestamp.element
        if (baselineId != null && baselineTs != null) {
            val baselineIndex = newMessages.indexOfLast { it.id == baselineId }
            val newer = if (baselineIndex >= 0) {
                newMessages.subList(baselineIndex + 1, newMessages.size)
            } else {
                newMessages.filter { it.timestamp > baselineTs }
            }
            val incoming = newer.count { !it.isFromMe }
            if (incoming > 0 && !scrollState.isFollowingNewest) {
                model._newMessageCount.value = model._newMessageCount.value + incoming
                ChatScrollDebugMetrics.recordIncomingGrowth()
            }
        }
        updateNewestBaseline(baselineNewestMessageId, baselineNewestTimestamp, newMessages)
    }

    /** The newest message is the last of the oldest→newest list. */
    fun updateNewestBaseline(
        baselineNewestMessageId: Ref.ObjectRef<String?>,
        baselineNewestTimestamp: Ref.ObjectRef<Long?>,
        messages: List<MessageUiModel>
    ) {
        val newest = messages.lastOrNull()
        baselineNewestMessageId.element = newest?.id
        baselineNewestTimestamp.element = newest?.timestamp
    }
}
