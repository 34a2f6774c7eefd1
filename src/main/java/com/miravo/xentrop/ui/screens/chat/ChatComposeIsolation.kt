/*
 * Compose helpers for the chat screen that turn view-model, app-level and playback-engine flows
 * into values read during composition. Most helpers share one pattern: a mutableStateOf remembered
 * per key, filled by a LaunchedEffect that collects a flow and writes each emission into it. A key
 * change therefore resets the value to its initial one and restarts collection. Two effects do
 * background work: one syncs messages on a timer whose period follows the realtime connection
 * state, and one prefetches link previews for recent text messages. The remaining composables draw
 * the typing-indicator row and wrap the top bar with the connection state.
 */
package com.miravo.xentrop.ui.screens.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.service.RealtimeConnection
import com.miravo.xentrop.ui.components.LinkMeta
import com.miravo.xentrop.ui.components.TerraTypingIndicator
import com.miravo.xentrop.ui.components.extractFirstUrl
import com.miravo.xentrop.ui.components.voice.playback.PlaybackPhase
import com.miravo.xentrop.ui.components.voice.playback.VoicePlaybackEngine
import com.miravo.xentrop.ui.design.LightingState
import com.miravo.xentrop.ui.design.TopBarSurface

import kotlinx.coroutines.delay

@Composable
@Suppress("FunctionNaming")
internal fun VoicePlaybackScope(
    content: @Composable (bubblePlaying: Boolean) -> Unit,
) {
    // Each phase change recomposes the caller's content with a fresh flag, which is true only for
    // Playing and false for every other phase.
    val phase by VoicePlaybackEngine.phase.collectAsState()
    val playing =
        phase == PlaybackPhase.Playing

    content(playing)
}

@Composable
@Suppress("FunctionNaming")
internal fun <T> rememberUiSelect(
    viewModel: ChatViewModel,
    initial: T,
    key: String,
    transform: (ChatUiState) -> T,
): T {
    // Remembering per key resets the value to initial whenever key changes, so the returned value
    // stays initial until the new flow first emits.
    val state =
        remember(key) { mutableStateOf(initial) }
    // transform is not an effect key, so passing a different lambda under the same key keeps
    // collecting with the old one.
    LaunchedEffect(key, viewModel) {
        viewModel.uiSelect(transform).collect { value ->
            state.value = value
        }
    }
    return state.value
}

@Composable
@Suppress("FunctionNaming")
internal fun rememberUploadProgress(
    viewModel: ChatViewModel,
    messageId: String,
): Float? {
    // The value is null until the first emission and again right after messageId changes.
    val state =
        remember(messageId) { mutableStateOf<Float?>(null) }
    LaunchedEffect(messageId, viewModel) {
        viewModel.uploadProgressFor(messageId).collect { v ->
            state.value = v
        }
    }
    return state.value
}

@Composable
@Suppress("FunctionNaming")
internal fun rememberUploadFailure(
    viewModel: ChatViewModel,
    messageId: String,
): String? {
    val state =
        remember(messageId) { mutableStateOf<String?>(null) }
    LaunchedEffect(messageId, viewModel) {
        viewModel.uploadFailureFor(messageId).collect { v ->
            state.value = v
        }
    }
    return state.value
}

@Composable
@Suppress("FunctionNaming")
internal fun rememberDownloadProgress(
    app: XentropApp,
    messageId: String,
): Float? {
    val state =
        remember(messageId) { mutableStateOf<Float?>(null) }
    // Keyed on app and messageId; emissions of 0 or 1 count as not in flight, so 0.5 is shown
    // while 0.0 and 1.0 both become null.
    LaunchedEffect(app, messageId) {
        app.messagingService.messageProcessor
            .downloadProgressFor(messageId)
            .collect { v ->
                // Only progress strictly between 0 and 1 is shown as in-flight.
                state.value = if (v > 0f && v < 1f) v else null
            }
    }
    return state.value
}

@Composable
@Suppress("FunctionNaming")
internal fun rememberDownloadFailure(
    app: XentropApp,
    messageId: String,
): String? {
    // Like the upload helpers, this holds null until the processor emits a failure for this
    // message.
    val state =
        remember(messageId) { mutableStateOf<String?>(null) }
    LaunchedEffect(app, messageId) {
        app.messagingService.messageProcessor
            .downloadFailureFor(messageId)
            .collect { v ->
                state.value = v
            }
    }
    return state.value
}

@Composable
@Suppress("FunctionNaming")
internal fun rememberLinkMetaForUrl(
    viewModel: ChatViewModel,
    url: String,
): LinkMeta? {
    // The value is null until metadata arrives for this url, and it resets to null when url
    // changes.
    val state =
        remember(url) { mutableStateOf<LinkMeta?>(null) }
    LaunchedEffect(url, viewModel) {
        viewModel.linkMetaForUrl(url).collect { v ->
            state.value = v
        }
    }
    return state.value
}

@Composable
@Suppress("FunctionNaming")
internal fun ChatRealtimeSyncEffect(
    conversationId: String,
    viewModel: ChatViewModel,
) {
    val connectionState by
        XentropApp.instance.realtimeConnection.connectionState
            .collectAsState()
    val isWebSocketConnected =
        connectionState == RealtimeConnection.ConnectionState.CONNECTED
    // A change in either key cancels the running loop and starts a new one. It syncs at once, then
    // every 30 s while connected and every 3 s otherwise, until the effect leaves composition.
    LaunchedEffect(conversationId, isWebSocketConnected) {
        val intervalMs = if (isWebSocketConnected) 30_000L else 3_000L
        viewModel.syncMessagesOnOpen()
        while (true) {
            delay(intervalMs)
            viewModel.syncMessages()
        }
    }
}

@Composable
@Suppress("FunctionNaming")
internal fun ChatLinkPrefetchEffect(
    flatMessagesChronological: List<MessageUiModel>,
    viewModel: ChatViewModel,
) {
    val linkPreviews by viewModel.linkPreviews.collectAsState()
    // Keyed only on the list size, so edited messages do not re-run it. A new message cancels a
    // pending run, and 900 ms of no count change is needed before scanning.
    LaunchedEffect(flatMessagesChronological.size) {
        delay(900)
        // take runs before filter, so only the 12 last entries are checked and fewer than 12 may
        // remain once non-text or blank ones are dropped.
        val recent =
            flatMessagesChronological
                .asReversed()
                .asSequence()
                .take(12)
                .filter {
                    it.type == MessageType.TEXT &&
                        it.content.isNotBlank()
                }.toList()
        val missing =
            recent.filter { message ->
                val url = extractFirstUrl(message.content) ?: return@filter false
                // Messages without a URL are skipped, and each URL is checked against the preview
                // map as it stands after the delay.
                !linkPreviews.containsKey(url)
            }
        if (missing.isNotEmpty()) {
            // Whole message texts are sent, not the extracted URLs.
            viewModel.prefetchLinkPreviews(missing.map { it.content })
        }
    }
}

@Composable
@Suppress("FunctionNaming")
internal fun ChatTypingIndicatorItem(viewModel: ChatViewModel) {
    // When no one is typing, the row keeps its slot but has 0 dp height; while typing, it grows to
    // 36 dp with the indicator pinned to the bottom.
    val state = viewModel.isTyping().collectAsState()
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(if (state.value) 36.dp else 0.dp),
        contentAlignment = Alignment.BottomStart,
    ) {
        if (state.value) {
            TerraTypingIndicator(Modifier.padding(bottom = 4.dp))
        }
    }
}

@Composable
@Suppress("FunctionNaming")
internal fun ChatChromeTopBar(
    listState: LazyListState,
    lighting: LightingState,
    contactName: String,
    contactAvatarUrl: String?,
    isSavedMessages: Boolean,
    isContactVerified: Boolean,
    isContactBlocked: Boolean,
    contactPublicKeyHex: String?,
    onBackClick: () -> Unit,
    onContactClick: () -> Unit,
    onVerifyClick: (String) -> Unit,
    onCallClick: (Boolean, String) -> Unit,
) {
    // Both the raw connection state and its CONNECTED check are passed to the top bar.
    val connectionState by
        XentropApp.instance.realtimeConnection.connectionState
            .collectAsState()
    val isWebSocketConnected =
        connectionState == RealtimeConnection.ConnectionState.CONNECTED
    TopBarSurface(
        listState = listState,
        reverseLayout = true,
        state = lighting,
    ) {
        ChatTopBar(
            contactName = contactName,
            contactAvatarUrl = contactAvatarUrl,
            isSavedMessages = isSavedMessages,
            isContactVerified = isContactVerified,
            isContactBlocked = isContactBlocked,
            contactPublicKeyHex = contactPublicKeyHex,
            isWebSocketConnected = isWebSocketConnected,
            connectionState = connectionState,
            onBackClick = onBackClick,
            onContactClick = onContactClick,
            onVerifyClick = onVerifyClick,
            onCallClick = onCallClick,
        )
    }
}
