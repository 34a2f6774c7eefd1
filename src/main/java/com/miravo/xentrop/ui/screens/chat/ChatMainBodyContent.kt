/*
 * Lays out the chat screen body as a full-size box: a column with the message list pane above the
 * composer pane, and an error snackbar floating over the bottom. Most inputs are hoisted state
 * holders. Their current values are read here and passed down as plain values. Writable holders
 * are wrapped in callbacks so the panes can write back transcript and composer bounds, composer
 * height, recording, focus and media-picker flags. The list content is built first with
 * chatMessageListContent and then handed to ChatMessageListPane as a value.
 */
package com.miravo.xentrop.ui.screens.chat

import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import com.miravo.xentrop.ui.components.Ton618Glass
import com.miravo.xentrop.ui.design.LightingState
import com.miravo.xentrop.ui.theme.Ton618Typography
import com.miravo.xentrop.ui.screens.chat.engine.ChatRenderState
import java.io.File

/**
 * Reading State values such as isRecording, sendPressed, isSearchActive, canLoadOlderMessages and
 * newMessageCount during composition means a change to any of them recomposes this body. Lookup
 * maps and snapshots such as messageById, messageMetaById and timelineSnapshot arrive already
 * derived, so nothing is computed from them here; they are only forwarded.
 */
@Composable
internal fun ChatMainBodyContent(
    paddingValues: PaddingValues,
    isRecording: MutableState<Boolean>,
    sendPressed: MutableState<Boolean>,
    keyboardAvoidanceInsets: WindowInsets,
    uiState: ChatScreenUiProjection,
    conversationId: String,
    viewModel: ChatViewModel,
    timelineSnapshot: ChatTimelineSnapshot,
    messageById: Map<String, MessageUiModel>,
    listState: LazyListState,
    isSearchActive: State<Boolean>,
    renderState: ChatRenderState,
    isTranscriptReady: Boolean,
    hasTranscriptRows: Boolean,
    canLoadOlderMessages: State<Boolean>,
    newMessageCount: State<Int>,
    flatMessagesChronological: List<MessageUiModel>,
    lazyStructureFingerprint: Long,
    chatBgGradient: Brush,
    chatFixedListExperiment: MutableState<Boolean>,
    savedViewportAnchor: ChatSavedViewportAnchor,
    transcriptBoundsForDebug: MutableState<String>,
    composerBoundsForDebug: MutableState<String>,
    nonCriticalOverlaysReady: MutableState<Boolean>,
    inputBarLightingState: LightingState,
    isDark: Boolean,
    sendInteractionSource: MutableInteractionSource,
    view: View,
    swipeOffsets: SwipeOffsetRegistry,
    messageMetaById: Map<String, ChatMessageRenderMeta>,
    replySenderLabelById: HashMap<String, String>,
    replyTargetById: HashMap<String, MessageUiModel>,
    allMediaIdIndex: Map<String, Int>,
    contactDisplayName: String,
    app: com.miravo.xentrop.XentropApp,
    context: android.content.Context,
    onCallClick: (Boolean, String) -> Unit,
    glassTokens: com.miravo.xentrop.ui.components.GlassTokens,
    selectedMessageIds: MutableState<Set<String>>,
    isInSelectionMode: State<Boolean>,
    showReactionsBar: MutableState<Boolean>,
    reactionPopupAnchor: MutableState<ReactionPopupAnchor?>,
    activeMediaViewerRequest: MutableState<ChatMediaViewerRequest?>,
    viewingMediaIndex: MutableIntState,
    inputFocused: MutableState<Boolean>,
    showMediaPicker: MutableState<Boolean>,
    hasCameraPermission: Boolean,
    cameraPhotoLauncher: androidx.activity.compose.ManagedActivityResultLauncher<
        android.net.Uri,
        Boolean
    >,
    cameraPermissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<
        String,
        Boolean
    >,
    tempCameraFile: MutableState<File?>,
    composerHeightPx: MutableIntState,
    composerHeight: androidx.compose.ui.unit.Dp,
) {
    // Voice playback scope observes the recording and send-press state.
    VoicePlaybackScope {
        // VoicePlaybackHost gets plain Booleans read at this point, so the playback scope
        // recomposes whenever recording starts or stops or the send button's pressed flag flips.
        VoicePlaybackHost(isRecording = isRecording.value, sendPressed = sendPressed.value)
    }
    // The input bar glass colour is resolved once per composition and used as the background of
    // the whole column, so any part of the column not drawn over by the list pane shows the input
    // bar colour.
    val inputBarBg = Ton618Glass.inputBarBg()
    Box(modifier = Modifier.fillMaxSize()) {
        // Top spacing comes only from the scaffold padding, and the keyboard insets supply the
        // bottom spacing, so the column shrinks when the keyboard opens and the composer stays
        // above it. Because background comes after both paddings, the padded and inset areas are
        // not painted with inputBarBg.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(top = paddingValues.calculateTopPadding())
                    .windowInsetsPadding(keyboardAvoidanceInsets)
                    .background(inputBarBg),
        ) {
            // This scope is tied to this composition, so coroutines the list content launches
            // through it are cancelled when the body leaves composition.
            val coroutineScope = rememberCoroutineScope()
            // The row content is built inside the column, before the pane that shows it. It shares
            // selection, reaction popup, media viewer and overlay-ready state holders with the
            // rest of the screen, so row interactions write straight into screen-level state.
            val messageListContent =
                chatMessageListContent(
                    conversationId = conversationId,
                    isTranscriptReady = isTranscriptReady,
                    hasTranscriptRows = hasTranscriptRows,
                    timelineSnapshot = timelineSnapshot,
                    viewModel = viewModel,
                    listState = listState,
                    swipeOffsets = swipeOffsets,
                    messageMetaById = messageMetaById,
                    replySenderLabelById = replySenderLabelById,
                    replyTargetById = replyTargetById,
                    allMediaIdIndex = allMediaIdIndex,
                    isDark = isDark,
                    contactDisplayName = contactDisplayName,
                    app = app,
                    context = context,
                    coroutineScope = coroutineScope,
                    onCallClick = onCallClick,
                    glassTokens = glassTokens,
                    selectedMessageIds = selectedMessageIds,
                    isInSelectionMode = isInSelectionMode,
                    showReactionsBar = showReactionsBar,
                    reactionPopupAnchor = reactionPopupAnchor,
                    activeMediaViewerRequest = activeMediaViewerRequest,
                    viewingMediaIndex = viewingMediaIndex,
                    nonCriticalOverlaysReady = nonCriticalOverlaysReady,
                )
            // Two conversation ids (uiState.conversationId and renderState.conversationId) and two
            // row counts (renderState.orderedKeys.size and flatMessagesChronological.size) come
            // from separate sources. Nothing here forces them to match, so the pane receives both.
            ChatMessageListPane(
                conversationId = conversationId,
                viewModel = viewModel,
                timelineSnapshot = timelineSnapshot,
                messageById = messageById,
                listState = listState,
                isSearchActive = isSearchActive.value,
                chatKey = uiState.conversationId,
                renderChatKey = renderState.conversationId,
                renderCount = renderState.orderedKeys.size,
                isTranscriptReady = isTranscriptReady,
                hasTranscriptRows = hasTranscriptRows,
                canLoadOlderMessages = canLoadOlderMessages.value,
                newMessageCount = newMessageCount.value,
                appliedRowsSize = flatMessagesChronological.size,
                structureFingerprint = lazyStructureFingerprint,
                chatBgGradient = chatBgGradient,
                chatFixedListExperiment = chatFixedListExperiment.value,
                savedViewportAnchor = savedViewportAnchor,
                transcriptBoundsLabel = transcriptBoundsForDebug.value,
                composerBoundsLabel = composerBoundsForDebug.value,
                onTranscriptBoundsChange = remember(transcriptBoundsForDebug) {
                    // Keyed on the state holder itself, so the callback object is rebuilt only
                    // when a different MutableState instance is passed, and stays the same object
                    // across ordinary recompositions.
                    TranscriptBoundsCallback(transcriptBoundsForDebug)
                },
                onNonCriticalOverlaysReadyChanged = remember(nonCriticalOverlaysReady) {
                    // Same keying as the transcript bounds callback: a new wrapper is made only
                    // when the nonCriticalOverlaysReady holder instance changes.
                    NonCriticalOverlaysReadyCallback(nonCriticalOverlaysReady)
                },
                messageListContent = messageListContent,
            )

            // The composer is the column's last child, so it sits below the list pane. The
            // recording, focus and media-picker callbacks are remembered without keys, so each
            // keeps the state holder captured on first composition. cameraAction is not remembered
            // and is rebuilt on every recomposition, so it always sees the current
            // hasCameraPermission and tempCameraFile.
            ChatComposerPane(
                viewModel = viewModel,
                uiState = uiState,
                listState = listState,
                inputBarLightingState = inputBarLightingState,
                isDark = isDark,
                isRecording = isRecording.value,
                onToggleRecording = remember { recordingToggleCallback(isRecording) },
                onInputFocusChanged = remember { inputFocusCallback(inputFocused) },
                onDismissMediaPicker = remember { mediaPickerDismissCallback(showMediaPicker) },
                onOpenMediaPicker = remember { mediaPickerOpenCallback(showMediaPicker) },
                onOpenCamera =
                    cameraAction(
                        hasCameraPermission = hasCameraPermission,
                        context = context,
                        cameraPhotoLauncher = cameraPhotoLauncher,
                        cameraPermissionLauncher = cameraPermissionLauncher,
                        tempCameraFile = tempCameraFile,
                    ),
                sendInteractionSource = sendInteractionSource,
                view = view,
                modifier =
                    Modifier
                        .onSizeChanged(
                            onSizeChanged =
                                remember { composerHeightCallback(composerHeightPx) },
                        ).onGloballyPositioned(remember(composerBoundsForDebug) {
                            // onSizeChanged writes the composer's measured pixel height into
                            // composerHeightPx through an unkeyed remembered callback.
                            // onGloballyPositioned writes a bounds label into
                            // composerBoundsForDebug, and its callback is rebuilt if that holder
                            // changes.
                            composerBoundsCallback(composerBoundsForDebug)
                        }),
            )
        }

        // Error Snackbar
        uiState.error?.let { error ->
            Snackbar(
                modifier =
                    Modifier
                        .align(Alignment.BottomCenter)
                        .windowInsetsPadding(keyboardAvoidanceInsets)
                        .padding(
                            start = 16.dp,
                            end = 16.dp,
                            bottom = composerHeight + 16.dp,
                        ),
                action = {
                    TextButton(onClick = { viewModel.clearSendError() }) {
                        // The snackbar exists only while uiState.error is non-null, and the action
                        // button only calls viewModel.clearSendError(). It is aligned to the box
                        // bottom, lifted by the keyboard insets and then by composerHeight plus
                        // 16dp. For example, with a 64dp composer it sits 80dp above the inset
                        // edge, just clear of the input bar.
                        Text(
                            Strings.retry,
                            style = Ton618Typography.toggleLabel,
                            color = Ton618Core.PrimaryCore,
                        )
                    }
                },
                content = { Text(error) },
            )
        }
    }
}
