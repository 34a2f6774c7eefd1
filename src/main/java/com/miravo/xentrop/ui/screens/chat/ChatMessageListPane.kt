/*
 * Hosts the transcript's reverse-layout LazyColumn and coordinates its scrolling. Several
 * long-running effects share timestamps, flags and an anchor store remembered per conversation.
 * Scroll samples collected through `snapshotFlow` feed the view model and record activity times.
 * An older-page effect uses those times and the drag state to decide when to ask for older
 * messages. A lifecycle observer and idle captures save a viewport anchor. The restore effect
 * scrolls to the saved anchor once the current chat's transcript is rendered, and only after that
 * may new rows pull the list to index 0. `chatMessageListContent` turns timeline slots into lazy
 * items, and `ChatMediaGroupRow` draws one album slot.
 */
package com.miravo.xentrop.ui.screens.chat

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.ui.components.GlassTokens
import com.miravo.xentrop.ui.components.MessageStatus as BubbleStatus
import com.miravo.xentrop.ui.components.TerraMediaMessageBubble
import com.miravo.xentrop.ui.components.TerraReactionChips
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * The transcript: a reverse-layout list (newest at the bottom, index 0) that follows new messages
 * while the reader is at the newest ones, keeps the reading position otherwise, asks for older
 * pages near the top and restores the saved reading position when the chat is reopened.
 */
@Composable
internal fun ColumnScope.ChatMessageListPane(
    conversationId: String,
    viewModel: ChatViewModel,
    timelineSnapshot: ChatTimelineSnapshot,
    messageById: Map<String, MessageUiModel>,
    listState: LazyListState,
    isSearchActive: Boolean,
    chatKey: String?,
    renderChatKey: String?,
    renderCount: Int,
    isTranscriptReady: Boolean,
    hasTranscriptRows: Boolean,
    canLoadOlderMessages: Boolean,
    newMessageCount: Int,
    appliedRowsSize: Int,
    structureFingerprint: Long,
    chatBgGradient: Brush,
    chatFixedListExperiment: Boolean,
    savedViewportAnchor: ChatSavedViewportAnchor,
    transcriptBoundsLabel: String,
    composerBoundsLabel: String,
    onTranscriptBoundsChange: (String) -> Unit,
    onNonCriticalOverlaysReadyChanged: () -> Unit,
    messageListContent: LazyListScope.() -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Drag state is read by both the scroll sampler and the older-page boundary check.
    val isUserDraggingList = listState.interactionSource.collectIsDraggedAsState()
    // The collectors below are keyed only on the list state and conversation. These holders give
    // them current values without restarting the collection.
    val currentCanLoadOlderMessages = rememberUpdatedState(canLoadOlderMessages)
    val currentIsSearchActive = rememberUpdatedState(isSearchActive)
    val currentNewMessageCount = rememberUpdatedState(newMessageCount)
    val currentMessageCount = rememberUpdatedState(appliedRowsSize)
    val currentStructureFingerprint = rememberUpdatedState(structureFingerprint)
    // Keyed on the conversation, so switching chats resets the scroll timestamps, the follow flag
    // and the anchor store.
    val lastScrollActivityAtMs = remember(conversationId) { mutableLongStateOf(0L) }
    val lastHighVelocityScrollAtMs = remember(conversationId) { mutableLongStateOf(0L) }
    val lastViewportAnchorIdleCaptureAtMs = remember(conversationId) { mutableLongStateOf(0L) }
    val stickToNewestAfterJump = remember(conversationId) { mutableStateOf(false) }
    val viewportAnchorStore = remember(conversationId) { ChatViewportAnchorStore() }
    // Without a saved anchor there is nothing to restore: the list starts at the newest message.
    val savedViewportRestoreComplete = remember(conversationId) { mutableStateOf(!savedViewportAnchor.hasAnchor) }

    // Rebuilt on every recomposition so it captures the current readiness flags. The updated-state
    // wrapper below lets the sampler and the lifecycle observer always call the newest version.
    val captureAnchor: (ViewportAnchorCaptureReason) -> Unit = { reason ->
        captureViewportAnchor(
            isTranscriptReady,
            hasTranscriptRows,
            listState,
            viewportAnchorStore,
            savedViewportRestoreComplete,
            currentMessageCount,
            currentStructureFingerprint,
            savedViewportAnchor,
            reason,
        )
    }
    val currentCaptureViewportAnchor = rememberUpdatedState(captureAnchor)

    // Scroll samples feed the view model's render policy, the new-message badge and idle
    // anchor captures.
    LaunchedEffect(listState, conversationId) {
        // These refs outlive single emissions and are shared by the sampling lambda and the
        // collector, so each sample can be compared with the previous one. They reset only when
        // the effect restarts.
        val previous = Ref.ObjectRef<ChatScrollControllerSample?>()
        val previousUptimeMs = Ref.LongRef()
        // `snapshotFlow` re-runs the lambda whenever any snapshot state it reads changes, for
        // example the scroll position or the drag flag.
        snapshotFlow(ScrollSampleLambda(listState, previous, previousUptimeMs, isUserDraggingList))
            .collect(
                ScrollSampleCollector(
                    viewModel = viewModel,
                    previousUptimeMs = previousUptimeMs,
                    lastFollowingNewest = Ref.ObjectRef(),
                    lastScrollInProgress = Ref.ObjectRef(),
                    previous = previous,
                    lastScrollActivityAtMs = lastScrollActivityAtMs,
                    lastHighVelocityScrollAtMs = lastHighVelocityScrollAtMs,
                    currentNewMessageCount = currentNewMessageCount,
                    stickToNewestAfterJump = stickToNewestAfterJump,
                    savedViewportRestoreComplete = savedViewportRestoreComplete,
                    lastViewportAnchorIdleCaptureAtMs = lastViewportAnchorIdleCaptureAtMs,
                    currentCaptureViewportAnchor = currentCaptureViewportAnchor,
                )
            )
    }

    // Older pages load once the list rests near its top (the far end of the reverse layout).
    LaunchedEffect(listState, conversationId) {
        // Kept across emissions of this effect and shared with the collector; it starts at 0 for
        // each conversation.
        val lastRequestedTotalItems = Ref.IntRef()
        // With `distinctUntilChanged`, the collector only runs when the boundary value actually
        // changes, not on every scroll frame.
        snapshotFlow(OlderBoundaryLambda(listState, isUserDraggingList))
            .distinctUntilChanged()
            .collect(
                OlderBoundaryCollector(
                    lastRequestedTotalItems = lastRequestedTotalItems,
                    listState = listState,
                    viewModel = viewModel,
                    currentCanLoadOlderMessages = currentCanLoadOlderMessages,
                    currentIsSearchActive = currentIsSearchActive,
                    lastScrollActivityAtMs = lastScrollActivityAtMs,
                    lastHighVelocityScrollAtMs = lastHighVelocityScrollAtMs,
                    isUserDraggingList = isUserDraggingList,
                )
            )
    }

    // Leaving the screen or going to the background keeps the reading position.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Re-registers when the lifecycle owner or the conversation changes. The observer is handed to
    // the disposal object, so the instance added here is the one it receives.
    DisposableEffect(lifecycleOwner, conversationId) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                // ON_STOP covers both leaving the screen and the app going to the background; the
                // capture is tagged with the lifecycle reason.
                currentCaptureViewportAnchor.value(ViewportAnchorCaptureReason.Lifecycle)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ChatMessageListPaneDisposable(lifecycleOwner, observer, currentCaptureViewportAnchor)
    }

    // A saved reading position is restored once the transcript of this chat is in place.
    LaunchedEffect(isTranscriptReady, hasTranscriptRows, renderChatKey) {
        // This skips if the restore already ran, if the transcript is not ready, or if the
        // rendered rows still belong to another chat. `renderChatKey` is a key, so the effect runs
        // again once rendering catches up.
        if (savedViewportRestoreComplete.value || !isTranscriptReady || renderChatKey != chatKey) return@LaunchedEffect
        // When the transcript is ready but empty there is nothing to scroll to, so the restore is
        // marked complete and new-message following can begin.
        if (!hasTranscriptRows) {
            savedViewportRestoreComplete.value = true
            return@LaunchedEffect
        }
        // A missing anchor key, or a message no longer in the snapshot, gives null. That takes the
        // fallback branch, which leaves the list where it is.
        val targetIndex = savedViewportAnchor.key?.let { timelineSnapshot.slotIndexByKey[it] }
        if (targetIndex != null) {
            // This waits until the list holds the target row, for example 41 items for index 40,
            // then scrolls with the saved pixel offset inside that row.
            ChatScrollCoordinator.awaitItemCount(listState, targetIndex + 1)
            listState.scrollToItem(targetIndex, savedViewportAnchor.offset)
            ChatScrollDebugMetrics.recordAnchorExact()
        } else {
            ChatScrollDebugMetrics.recordAnchorFallback()
        }
        // Completion is set in both branches; this unblocks the follow-newest effect below.
        savedViewportRestoreComplete.value = true
        ChatScrollDebugMetrics.recordChatResume()
    }

    // New rows follow the newest message only while the reader is there.
    LaunchedEffect(appliedRowsSize, renderChatKey) {
        // This runs whenever the row count or rendered chat changes. It does nothing before the
        // restore finishes, because jumping to index 0 first would overwrite the restored
        // position.
        if (!isTranscriptReady || !savedViewportRestoreComplete.value) return@LaunchedEffect
        // After a jump to the newest message, new rows are always followed; otherwise the
        // coordinator decides from the list position and whether search is active.
        if (stickToNewestAfterJump.value || ChatScrollCoordinator.shouldFollowNewMessage(listState, isSearchActive)) {
            listState.scrollToItem(0)
            ChatScrollDebugMetrics.recordFollowNewestScroll()
        }
    }

    // The chrome beyond the transcript (badges, popups) waits for the first rows.
    LaunchedEffect(isTranscriptReady, hasTranscriptRows) {
        // Fires whenever readiness or row presence changes while ready, even for an empty
        // transcript.
        if (isTranscriptReady) onNonCriticalOverlaysReadyChanged()
    }

    // Through `derivedStateOf`, this recomposes only when the boolean flips, not on every scroll
    // offset.
    val showScrollFab by remember(listState) {
        derivedStateOf { ChatScrollCoordinator.shouldShowScrollFab(listState) }
    }

    // `weight(1f)` gives the transcript the column height the composer does not use. The window
    // bounds are reported as a string on every layout pass.
    Box(
        modifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            .background(chatBgGradient)
            .onGloballyPositioned { coordinates -> onTranscriptBoundsChange(coordinates.boundsInWindow().toString()) },
    ) {
        // Drawn before the list, so an empty list lies over it without hiding it.
        if (isTranscriptReady && !hasTranscriptRows) {
            Text(
                text = "No messages yet",
                modifier = Modifier.align(Alignment.Center).padding(24.dp),
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                textAlign = TextAlign.Center,
            )
        }
        // With reverse layout, index 0 sits at the bottom, which is why "newest" means scrolling
        // to item 0.
        LazyColumn(
            state = listState,
            reverseLayout = true,
            modifier = Modifier
                .fillMaxSize()
                .semantics { contentDescription = "Messages" },
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp),
            content = messageListContent,
        )
        if (showScrollFab && hasTranscriptRows) {
            // Passes the updated-state holder itself, so the jump reads the row count current when
            // it runs.
            val currentMessageCountState: State<Int> = currentMessageCount
            SmallFloatingActionButton(
                onClick = {
                    scope.launch {
                        // The jump runs in a coroutine because scrolling suspends. It receives the
                        // stick flag and the anchor inputs so it can mark the list as following
                        // and refresh the viewport anchor.
                        scrollToNewestAndRefreshViewport(
                            listState,
                            viewModel,
                            stickToNewestAfterJump,
                            isTranscriptReady,
                            hasTranscriptRows,
                            viewportAnchorStore,
                            savedViewportRestoreComplete,
                            currentMessageCountState,
                            currentStructureFingerprint,
                            savedViewportAnchor,
                        )
                    }
                },
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(12.dp),
                shape = CircleShape,
            ) {
                // The badge only appears for a positive count.
                BadgedBox(badge = { if (newMessageCount > 0) Badge { Text("$newMessageCount") } }) {
                    Icon(Icons.Filled.KeyboardArrowDown, contentDescription = "Scroll to newest")
                }
            }
        }
    }
}

/**
 * Row content of the transcript, one lazy item per timeline slot: typing indicator, messages,
 * media albums and the unread separator.
 */
internal fun chatMessageListContent(
    conversationId: String,
    isTranscriptReady: Boolean,
    hasTranscriptRows: Boolean,
    timelineSnapshot: ChatTimelineSnapshot,
    viewModel: ChatViewModel,
    listState: LazyListState,
    swipeOffsets: SwipeOffsetRegistry,
    messageMetaById: Map<String, ChatMessageRenderMeta>,
    replySenderLabelById: HashMap<String, String>,
    replyTargetById: HashMap<String, MessageUiModel>,
    allMediaIdIndex: Map<String, Int>,
    isDark: Boolean,
    contactDisplayName: String,
    app: XentropApp,
    context: Context,
    coroutineScope: CoroutineScope,
    onCallClick: (Boolean, String) -> Unit,
    glassTokens: GlassTokens,
    selectedMessageIds: MutableState<Set<String>>,
    isInSelectionMode: State<Boolean>,
    showReactionsBar: MutableState<Boolean>,
    reactionPopupAnchor: MutableState<ReactionPopupAnchor?>,
    activeMediaViewerRequest: MutableState<ChatMediaViewerRequest?>,
    viewingMediaIndex: MutableIntState,
    nonCriticalOverlaysReady: MutableState<Boolean>,
): LazyListScope.() -> Unit = {
    val slots = timelineSnapshot.slots
    val setShowReactionsBar = ShowReactionsBarCallback(showReactionsBar)
    val setSelectedMessageIds = SelectedMessageIdsCallback(selectedMessageIds)
    val setReactionPopupAnchor = ReactionPopupAnchorCallback(reactionPopupAnchor)
    val onOpenMediaIndex: (Int) -> Unit = { index ->
        activeMediaViewerRequest.value = null
        viewingMediaIndex.intValue = index
    }
    val onOpenMediaAlbum = MediaViewerOpenCallback(viewingMediaIndex, activeMediaViewerRequest)
    items(
        count = slots.size,
        key = { index -> slots[index].key },
        contentType = { index -> slots[index].contentType },
    ) { index ->
        when (val slot = slots[index]) {
            // The callback wrappers above are built once per content lambda and shared by every
            // row. Selection and reaction-bar values are read inside each item, so rows recompose
            // when they change. Each slot type maps to exactly one row composable.
            ChatTimelineSlot.TypingIndicator -> with(ChatTypingIndicatorSlot(viewModel)) { invoke() }
            is ChatTimelineSlot.UnreadSeparator -> with(ChatUnreadSeparatorSlot(slot)) { invoke() }
            is ChatTimelineSlot.Message -> with(
                ChatSingleMessageItem(
                    chatItem = slot.item,
                    selectedMessageIds = selectedMessageIds.value,
                    isInSelectionMode = isInSelectionMode.value,
                    showReactionsBar = showReactionsBar.value,
                    setShowReactionsBar = setShowReactionsBar,
                    setSelectedMessageIds = setSelectedMessageIds,
                    setReactionPopupAnchor = setReactionPopupAnchor,
                    viewModel = viewModel,
                    swipeOffsets = swipeOffsets,
                    messageMetaById = messageMetaById,
                    message = slot.item.message,
                    replySenderLabelById = replySenderLabelById,
                    replyTargetById = replyTargetById,
                    allMediaIdIndex = allMediaIdIndex,
                    isDark = isDark,
                    contactName = contactDisplayName,
                    app = app,
                    context = context,
                    scope = coroutineScope,
                    onCallClick = onCallClick,
                    onOpenMediaIndex = onOpenMediaIndex,
                )
            ) { invoke() }
            is ChatTimelineSlot.MediaGroup -> ChatMediaGroupRow(
                chatItem = slot.item,
                isInSelectionMode = isInSelectionMode.value,
                selectedMessageIds = selectedMessageIds.value,
                setSelectedMessageIds = setSelectedMessageIds,
                viewModel = viewModel,
                messageMetaById = messageMetaById,
                contactName = contactDisplayName,
                app = app,
                onOpenMediaAlbum = onOpenMediaAlbum,
            )
        }
    }
}

/** The line above the first message that was unread when the chat was opened. */
@Composable
internal fun ChatUnreadSeparator(unreadCount: Int) {
    val color = MaterialTheme.colorScheme.primary
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The divider spans the width behind the label, and the label's surface background hides
        // the line under the text.
        HorizontalDivider(color = color.copy(alpha = 0.25f))
        // Exactly 1 uses the singular; any other count, including 0, uses the plural.
        Text(
            text = if (unreadCount == 1) "1 unread message" else "$unreadCount unread messages",
            modifier = Modifier
                .background(MaterialTheme.colorScheme.surface, CircleShape)
                .padding(horizontal = 12.dp, vertical = 4.dp),
            color = color,
            fontSize = 12.sp,
        )
    }
}

/**
 * An album of photos and videos sent together: each item opens the album in the viewer, or
 * retries when it is not on this device; reactions go to the album's last message.
 */
@Composable
internal fun ChatMediaGroupRow(
    chatItem: ChatListItem.MediaGroup,
    isInSelectionMode: Boolean,
    selectedMessageIds: Set<String>,
    setSelectedMessageIds: (Set<String>) -> Unit,
    viewModel: ChatViewModel,
    messageMetaById: Map<String, ChatMessageRenderMeta>,
    contactName: String,
    app: XentropApp,
    onOpenMediaAlbum: (ChatMediaViewerRequest) -> Unit,
) {
    val messages = chatItem.messages
    // The album must hold at least one message, since `last()` throws on an empty list. Its last
    // message sets the side, the reactions and the shown aggregate status.
    val last = messages.last()
    val isFromMe = last.isFromMe
    val status = aggregateMediaAlbumStatus(messages)
    // Rebuilt when the album, the selection mode or the contact name changes.
    val openAlbum = remember(chatItem, isInSelectionMode, contactName) {
        ChatMediaGroupRowAlbumOpener(isInSelectionMode, chatItem, viewModel, contactName, onOpenMediaAlbum)
    }
    val retryDownload = remember(chatItem) { ChatMediaGroupRowDownloadRetry(chatItem, viewModel) }
    val retryAll = remember(chatItem) { ChatMediaGroupRowRetryAllAction(chatItem, viewModel) }
    val onReact = remember(last) { ChatMediaGroupRowReactionHandler(viewModel, last) }
    // The album counts as selected if any one of its messages is selected.
    val selected = messages.any { it.id in selectedMessageIds }
    androidx.compose.foundation.layout.Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.12f) else Color.Transparent)
            .padding(vertical = 2.dp),
        horizontalAlignment = if (isFromMe) Alignment.End else Alignment.Start,
    ) {
        // Every bubble shows its own status except the last, which shows the album's aggregate.
        // Statuses map by enum name, so `valueOf` throws if the bubble enum lacks a name. A
        // missing path or timestamp becomes "" and a missing size becomes 0. Retry-all is offered
        // only when the aggregate is FAILED.
        messages.forEachIndexed { index, message ->
            TerraMediaMessageBubble(
                messageId = message.id,
                mediaPath = message.mediaPath ?: "",
                mediaType = message.type,
                caption = message.content.takeIf { it.isNotBlank() },
                timestamp = messageMetaById[message.id]?.timestampLabel ?: "",
                isFromMe = message.isFromMe,
                status = BubbleStatus.valueOf((if (index == messages.lastIndex) status else message.status).name),
                uploadProgress = rememberUploadProgress(viewModel, message.id),
                uploadFailure = rememberUploadFailure(viewModel, message.id),
                mediaSize = message.mediaSize ?: 0L,
                downloadProgress = rememberDownloadProgress(app, message.id),
                downloadFailure = rememberDownloadFailure(app, message.id),
                mediaMimeType = message.mediaMimeType,
                mediaWidth = message.mediaWidth,
                mediaHeight = message.mediaHeight,
                mediaDuration = message.mediaDuration,
                onRetry = if (status == MessageStatus.FAILED) retryAll else null,
                onRetryDownload = { retryDownload(index) },
                onClick = {
                    if (isInSelectionMode) {
                        val ids = messages.map { it.id }.toSet()
                        // Selection toggles the whole album. With album a, b, c and selection {b},
                        // the album is selected, so all three ids are removed, giving {}; with {}
                        // it becomes {a, b, c}.
                        setSelectedMessageIds(if (selected) selectedMessageIds - ids else selectedMessageIds + ids)
                    } else {
                        // Outside selection mode, a tap opens the viewer at the tapped item's
                        // position within the album.
                        openAlbum(index)
                    }
                },
                isFirstInGroup = index == 0,
                isLastInGroup = index == messages.lastIndex,
                modifier = Modifier
                    .padding(vertical = 1.dp)
                    .size(width = 240.dp, height = 180.dp),
            )
        }
        // The chips show and set reactions on the album's last message only.
        TerraReactionChips(
            myReaction = last.myReaction,
            peerReaction = last.peerReaction,
            isFromMe = isFromMe,
            onReactionTap = onReact,
        )
    }
}
