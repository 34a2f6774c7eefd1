/*
 * Receives paired message lists and scroll state and decides, frame by frame, whether to drop,
 * skip, defer or commit a timeline render. Shared Ref holders carry state across emissions: the
 * tracked conversation, the last observed list, the last committed list, a deferred candidate and
 * the newest-message baseline. A frame for a newly tracked conversation, or one that follows a
 * reset request, rebuilds the engine from grouped items. Other frames either retry a deferred
 * candidate, are deferred when shouldDeferRender says so, or commit incrementally.
 */
package com.miravo.xentrop.ui.screens.chat

internal class TimelineRenderCollector(
    private val model: ChatViewModel,
    private val trackedConvId: kotlin.jvm.internal.Ref.ObjectRef<String?>,
    private val pendingRenderCandidate: kotlin.jvm.internal.Ref.ObjectRef<
        ChatViewModel.PendingRenderCandidate?
            >,
    private val lastObservedMessages: kotlin.jvm.internal.Ref.ObjectRef<List<
        MessageUiModel
            >?>,
    private val prev: kotlin.jvm.internal.Ref.ObjectRef<List<MessageUiModel>>,
    private val baselineNewestMessageId: kotlin.jvm.internal.Ref.ObjectRef<String?>,
    private val baselineNewestTimestamp: kotlin.jvm.internal.Ref.ObjectRef<Long?>
) : kotlinx.coroutines.flow.FlowCollector<Pair<List<MessageUiModel>,
    ChatViewModel.TimelineScrollState>> {

    override suspend fun emit(value: Pair<List<MessageUiModel>, ChatViewModel.TimelineScrollState>) {
            val (messages, scrollState) = value
            // With no active conversation the frame is ignored and no state changes.
            val convId = model._activeConversationId.value ?: return
            if (!model.messageListMatchesActiveConversation(messages, convId)) {
                // Frame from another conversation: drop it, resetting the engine
                // only when the active conversation is not the tracked one.
                ChatScrollDebugMetrics.recordStaleFrameDropped()
                if (convId != trackedConvId.element) {
                    model.chatEngine.reset(convId)
                }
                return
            }
            // compareAndSet consumes the reset flag once, so only the first frame after a reset
            // request takes the rebuild branch.
            val shouldFullReset = model.pendingConversationReset.compareAndSet(true, false)
            if (convId == trackedConvId.element && !shouldFullReset) {
                val previousObservedMessages = lastObservedMessages.element
                // If the content is unchanged from the last observed list, nothing new is
                // rendered, but a deferred candidate may now be committed.
                if (previousObservedMessages != null &&
                    model.messageListsContentEqual(previousObservedMessages, messages)
                ) {
                    ChatRenderSupport.commitPendingIfAllowed(
                        pendingRenderCandidate = pendingRenderCandidate,
                        trackedConvId = trackedConvId,
                        model = model,
                        prev = prev,
                        scrollState = scrollState
                    )
                    return
                }
                // This is recorded before any deferral, so later identical frames count as
                // duplicates even when this one only gets deferred.
                lastObservedMessages.element = messages
                ChatScrollDebugMetrics.recordRenderEmit()
                // Growth is measured against the baseline on every changed frame, whether or not
                // it is deferred.
                ChatRenderSupport.accountIncomingGrowth(
                    model = model,
                    baselineNewestMessageId = baselineNewestMessageId,
                    baselineNewestTimestamp = baselineNewestTimestamp,
                    newMessages = messages,
                    scrollState = scrollState
                )
                val shouldDefer = ChatRenderSupport.shouldDeferRender(scrollState = scrollState)
                if (shouldDefer) {
                    // A candidate that is still waiting is replaced, so only the newest list is
                    // kept, and this counts as coalesced.
                    if (pendingRenderCandidate.element != null) {
                        ChatScrollDebugMetrics.recordRenderCoalesced()
                    }
                    pendingRenderCandidate.element = ChatViewModel.PendingRenderCandidate(
                        convId = convId,
                        messages = messages
                    )
                    ChatScrollDebugMetrics.recordRenderDeferred()
                    return
                }
                // Committing now supersedes any deferred candidate, so that candidate is dropped.
                if (pendingRenderCandidate.element != null) {
                    ChatScrollDebugMetrics.recordRenderCoalesced()
                    pendingRenderCandidate.element = null
                }
                ChatRenderSupport.commitRender(
                    model = model,
                    prev = prev,
                    trackedConvId = trackedConvId,
                    newMessages = messages,
                    scrollState = scrollState
                )
            } else {
                // Conversation changed or a full reset was requested
                trackedConvId.element = convId
                // Album session state is cleared before readiness is observed and items are
                // grouped for the new list.
                model.resetMediaAlbumSessionState()
                pendingRenderCandidate.element = null
                lastObservedMessages.element = messages
                model._newMessageCount.value = 0 // Reset counter on new chat load.
                model.observeMediaAlbumReadinessForCurrentSession(messages)
                val groupedItems = model.buildGroupedChatListItemsForCurrentSession(messages)
                model.chatEngine.setFromGroupedList(groupedItems, convId)
                // Resetting the baseline and prev to this list makes later frames compare against
                // the freshly loaded state.
                ChatRenderSupport.updateNewestBaseline(
                    baselineNewestMessageId = baselineNewestMessageId,
                    baselineNewestTimestamp = baselineNewestTimestamp,
                    messages = messages
                )
                prev.element = messages
            }
    }
}
