package com.miravo.xentrop.ui.screens.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import com.miravo.xentrop.ui.components.voice.playback.PlaybackPhase
import com.miravo.xentrop.ui.components.voice.playback.VoicePlaybackEngine

/**
 * Voice playback around the chat: the shared engine is ready before the first bubble plays,
 * recording pauses a playing note, a denied audio focus is told to the user, and recording, send
 * presses and playback give their haptic feedback.
 */
@Composable
internal fun VoicePlaybackHost(isRecording: Boolean, sendPressed: Boolean) {
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val phase by VoicePlaybackEngine.phase.collectAsState()
    val lastFocusDeniedShownAtMs = remember { mutableLongStateOf(0L) }
    LaunchedEffect(Unit) {
        VoicePlaybackEngine.ensureInitialized(context)
        VoicePlaybackEngine.playbackEvents.collect(
            ChatMainBodyFocusDeniedCollector(haptic, context, lastFocusDeniedShownAtMs)
        )
    }
    LaunchedEffect(isRecording) {
        if (isRecording) VoicePlaybackEngine.pauseVoiceIfPlayingForBackground()
    }
    val isRecordingState = remember { mutableStateOf(isRecording) }
    val sendPressedState = remember { mutableStateOf(sendPressed) }
    isRecordingState.value = isRecording
    sendPressedState.value = sendPressed
    ChatHapticsContent(
        isRecordingDelegate = isRecordingState,
        sendPressedDelegate = sendPressedState,
        active = phase == PlaybackPhase.Playing,
    )
}

/**
 * The chat's top bar as content of [VoicePlaybackScope]: its lighting follows recording, input
 * focus and whether a voice note is playing.
 */
internal fun VoicePlaybackContent(
    listState: LazyListState,
    uiState: ChatScreenUiProjection,
    onBackClick: () -> Unit,
    showContactDetails: MutableState<Boolean>,
    onVerifyClick: (String) -> Unit,
    onCallClick: (Boolean, String) -> Unit,
    isRecording: MutableState<Boolean>,
    inputFocused: MutableState<Boolean>,
): @Composable (Boolean) -> Unit = { bubblePlaying ->
    ChatMainBodyTopBar(
        isVoicePlaying = bubblePlaying,
        listState = listState,
        uiState = uiState,
        onBackClick = onBackClick,
        showContactDetails = showContactDetails,
        onVerifyClick = onVerifyClick,
        onCallClick = onCallClick,
        isRecording = isRecording,
        inputFocused = inputFocused,
    )
}
