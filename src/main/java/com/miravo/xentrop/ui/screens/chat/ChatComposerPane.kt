/*
 * Builds the chat composer: a reply or edit banner taken from the UI state, then either the text
 * input bar or, while `isRecording` is true, the voice recorder bar in its place. Text changes,
 * text sends and received content reach the view model through handler objects remembered per view
 * model. The trailing send/mic slot gets the collected input state and the microphone permission
 * state so it can choose between sending and recording. The caller owns the recording flag, and
 * this code only reports changes through `onToggleRecording`. The recorder starts when its bar
 * enters composition, and an atomic flag stops a tap and the maximum-duration auto stop from both
 * sending.
 */
package com.miravo.xentrop.ui.screens.chat

import android.content.Context
import android.media.AudioManager
import android.view.View
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.miravo.xentrop.ui.components.TerraInputBar
import com.miravo.xentrop.ui.components.TerraReplyPreview
import com.miravo.xentrop.ui.components.Ton618Glass
import com.miravo.xentrop.ui.components.voice.AwaitSwipeCancel
import com.miravo.xentrop.ui.components.voice.CancelRecordingAction
import com.miravo.xentrop.ui.components.voice.RecordingAudioFocusHandle
import com.miravo.xentrop.ui.components.voice.RecordingDisposer
import com.miravo.xentrop.ui.components.voice.rememberMicrophonePermissionState
import com.miravo.xentrop.ui.components.voice.rememberVoiceRecorderState
import com.miravo.xentrop.ui.components.voice.sendRecordedVoiceNote
import com.miravo.xentrop.ui.design.LightingState
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The composer: reply and edit banners above the input bar, which turns into the voice recorder
 * while recording. The send button sends the text; with no text it starts a voice note.
 */
@Composable
internal fun ChatComposerPane(
    viewModel: ChatViewModel,
    uiState: ChatScreenUiProjection,
    listState: LazyListState,
    inputBarLightingState: LightingState,
    isDark: Boolean,
    isRecording: Boolean,
    onToggleRecording: (Boolean) -> Unit,
    onInputFocusChanged: (Boolean) -> Unit,
    onDismissMediaPicker: () -> Unit,
    onOpenMediaPicker: () -> Unit,
    onOpenCamera: () -> Unit,
    sendInteractionSource: MutableInteractionSource,
    view: View,
    modifier: Modifier = Modifier,
) {
    // The whole `State` is kept rather than its value, so the send/mic slot can read the current
    // text itself; the input bar reads `.value` when it composes.
    val inputMessageState = viewModel.inputMessage.collectAsState()
    val micPermission = rememberMicrophonePermissionState()
    // Keyed on the view model, so these handlers keep their identity across recompositions and are
    // only rebuilt when a different view model arrives.
    val onInputChanged = remember(viewModel) { ChatComposerInputChanged(viewModel) }
    val onSend = remember(viewModel) { ChatComposerSendAction(viewModel) }
    val onMedia = remember(viewModel) { ChatComposerMediaHandler(viewModel) }
    // Not remembered: it is rebuilt on every recomposition, so it always carries the current theme
    // flag and recording callback.
    val sendMicSlot = ChatComposerSendMicSlot(
        isDark = isDark,
        sendInteractionSource = sendInteractionSource,
        micPermission = micPermission,
        onRecordingChange = onToggleRecording,
        inputMessageState = inputMessageState,
        view = view,
        viewModel = viewModel,
    )

    Column(modifier = modifier.fillMaxWidth()) {
        val reply = uiState.replyToMessage
        // A reply takes precedence over editing: when both a reply target and an editing id are
        // set, only the reply banner is shown.
        if (reply != null) {
            ComposerBanner(onClose = { viewModel.clearReply() }, closeDescription = "Cancel reply") {
                TerraReplyPreview(
                    reply.senderName,
                    reply.content,
                    replyToType = reply.type,
                    replyToMediaPath = reply.mediaPath,
                    modifier = Modifier.weight(1f),
                )
            }
        } else if (uiState.editingMessageId != null) {
            ComposerBanner(onClose = { viewModel.cancelEditing() }, closeDescription = "Cancel editing") {
                Icon(Icons.Filled.Edit, contentDescription = null, tint = Ton618Glass.accentColor(), modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text("Editing message", color = Ton618Glass.textSecondary(), modifier = Modifier.weight(1f))
            }
        }
        // The recorder replaces the input bar entirely while recording; the typed text stays in
        // the view model and shows again when recording ends.
        if (isRecording) {
            // After sending, recording is switched off through the caller; the resulting
            // recomposition removes this bar, which ends its effects.
            ChatVoiceRecorderBar(
                onSend = { path, durationMs ->
                    viewModel.sendVoiceMessage(path, durationMs)
                    onToggleRecording(false)
                },
                onCancel = { onToggleRecording(false) },
            )
        } else {
            TerraInputBar(
                value = inputMessageState.value,
                onValueChange = { text ->
                    if (text.isNotEmpty()) onDismissMediaPicker()
                    onInputChanged(text)
                },
                onSend = onSend,
                onInputFocusChange = onInputFocusChanged,
                placeholder = if (uiState.isContactBlocked) "Contact blocked" else "Message",
                onAttachClick = onOpenMediaPicker,
                onCameraClick = onOpenCamera,
                onContentReceived = { uri, mimeType -> onMedia(uri, mimeType ?: "image/*") },
                trailingActions = { with(sendMicSlot) { Content() } },
            )
        }
    }
}

@Composable
private fun ComposerBanner(
    onClose: () -> Unit,
    closeDescription: String,
    content: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit,
) {
    // Each banner is one row. The caller's content comes first and uses `weight(1f)` in both
    // banners, which pushes the close button to the end edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Ton618Glass.inputBarBg())
            .padding(start = 12.dp, end = 4.dp, top = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        content()
        IconButton(onClick = onClose) {
            Icon(Icons.Filled.Close, contentDescription = closeDescription, tint = Ton618Glass.textSecondary())
        }
    }
}

/** Send when there is text, otherwise start recording a voice note. */
@Composable
internal fun TerraSendMicButton(
    hasContent: Boolean,
    isDark: Boolean,
    sendInteractionSource: MutableInteractionSource,
    onSendClick: () -> Unit,
    onMicClick: () -> Unit,
) {
    // Two gradient stops are chosen by theme, lighter ones for dark mode.
    val accent = if (isDark) listOf(Color(0xFF7FA8F5), Color(0xFF4F7FE0)) else listOf(Color(0xFF5B8DEF), Color(0xFF3A6AD0))
    // The tap target is chosen when the button composes: with content it sends, without content it
    // starts recording, and the accessibility label follows the same flag. `indication = null`
    // drops the ripple, while the shared interaction source still reports presses to whoever holds
    // it.
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(Brush.linearGradient(accent))
            .clickable(
                interactionSource = sendInteractionSource,
                indication = null,
                onClick = if (hasContent) onSendClick else onMicClick,
            )
            .semantics { contentDescription = if (hasContent) "Send" else "Record voice message" },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = if (hasContent) Icons.AutoMirrored.Filled.Send else Icons.Filled.Mic,
            contentDescription = null,
            tint = Color.White,
            modifier = Modifier.size(22.dp),
        )
    }
}

/**
 * Records a voice note as soon as it appears: the elapsed time and level show while recording;
 * sliding left or the bin cancels, the send button finishes and sends the note.
 */
@Composable
internal fun ChatVoiceRecorderBar(
    onSend: (String, Long) -> Unit,
    onCancel: () -> Unit,
) {
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    val state = rememberVoiceRecorderState()
    // Remembered without keys, so the focus handle and its AudioManager live for as long as this
    // bar stays in composition.
    val focusHandle = remember {
        RecordingAudioFocusHandle(context.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
    }
    // These updated-state holders let objects built once, such as the cancel action, read the
    // latest recorder state and callbacks without being rebuilt.
    val stateRef = rememberUpdatedState(state)
    val onErrorState = rememberUpdatedState<(String) -> Unit> { message ->
        Toast.makeText(context.applicationContext, message, Toast.LENGTH_SHORT).show()
    }
    val onCancelState = rememberUpdatedState(onCancel)
    // `focusHandle` is itself remembered once, so this action is built once per bar.
    val cancelAction = remember(focusHandle) { CancelRecordingAction(stateRef, focusHandle, onErrorState, onCancelState) }
    // The atomic flag gates the send itself. `isSending` is snapshot state, so flipping it
    // recomposes the send button as disabled.
    val sendInFlight = remember { AtomicBoolean(false) }
    val isSending = remember { mutableStateOf(false) }
    val send: () -> Unit = {
        if (sendInFlight.compareAndSet(false, true)) {
            isSending.value = true
            // The launch runs on the composition's scope, which is cancelled when the bar leaves
            // composition.
            scope.launch {
                sendRecordedVoiceNote(
                    recordingFocusHandle = focusHandle,
                    onSend = onSend,
                    onError = onErrorState.value,
                    onCancel = onCancel,
                    sendInFlight = sendInFlight,
                    state = state,
                    isSending = isSending,
                )
            }
        }
    }

    // Runs once per recorder state. Audio focus is requested before starting; if start fails,
    // focus is released, an error toast is shown and `onCancel` asks the caller to hide the bar.
    DisposableEffect(state) {
        focusHandle.request()
        if (!state.start()) {
            focusHandle.abandon()
            onErrorState.value("Could not start recording")
            onCancel()
        }
        // This disposer is the effect's cleanup and runs when the bar leaves composition or the
        // state key changes.
        RecordingDisposer(focusHandle, state)
    }
    // A poll every 100 ms advances the recorder only while it is recording, so waits before start
    // add nothing to the duration. About ten recording polls add up to roughly one second.
    LaunchedEffect(state) {
        while (true) {
            delay(100)
            if (!state.isRecording) continue
            state.tick()
            if (state.shouldAutoStopForMaxDuration()) {
                // The auto stop goes through the same guarded `send`, so it cannot send twice if
                // the user has just tapped. The loop ends either way.
                send()
                break
            }
        }
    }

    val slop = LocalViewConfiguration.current.touchSlop
    // At a density of 2.0 the 96 dp cancel distance is 192 px; the touch slop comes from the
    // platform view configuration.
    val thresholdPx = with(LocalDensity.current) { 96.dp.toPx() }
    // Keyed on the focus handle and recorder state. `pointerInput` below is keyed on this object,
    // so gesture handling restarts whenever it is rebuilt.
    val swipeCancel = remember(focusHandle, state) {
        AwaitSwipeCancel(slop, thresholdPx, haptic, focusHandle, state, onCancel)
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Ton618Glass.inputBarBg())
            .padding(horizontal = 8.dp, vertical = 6.dp)
            .pointerInput(swipeCancel) { awaitPointerEventScope { with(swipeCancel) { invoke() } } }
            .semantics { contentDescription = "Voice recorder" },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The bin goes through the same cancel action that holds the latest state and callbacks.
        IconButton(onClick = cancelAction) {
            Icon(Icons.Filled.Delete, contentDescription = "Cancel recording", tint = Color(0xFFEF5350))
        }
        // The dot's alpha follows the newest level: 0.4 + 0.6 × amplitude. With no samples yet it
        // is 0.4, and a level of 0.5 gives 0.7.
        Box(
            modifier = Modifier
                .size(10.dp)
                .clip(CircleShape)
                .background(Color(0xFFEF5350).copy(alpha = 0.4f + 0.6f * (state.amplitudes.lastOrNull() ?: 0f))),
        )
        Text(
            text = formatVoiceDurationForMessage(state.durationMs),
            color = Ton618Glass.textColor(),
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.semantics { contentDescription = "Recording duration" },
        )
        Text(
            text = "‹ Slide to cancel",
            color = Ton618Glass.textMuted(),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // Disabled while `isSending` is true, in addition to the compare-and-set guard inside
        // `send`.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(Ton618Glass.accentColor())
                .clickable(enabled = !isSending.value, onClick = send)
                .semantics { contentDescription = "Send voice message" },
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null, tint = Color.White, modifier = Modifier.size(22.dp))
        }
    }
}
