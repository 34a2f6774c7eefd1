/*
 * Builds the chat top bar by pulling contact fields out of the screen projection and passing them,
 * together with a lighting state, to ChatChromeTopBar. Reading the recording and focus
 * MutableState values here makes this composable recompose whenever either one changes.
 */
package com.miravo.xentrop.ui.screens.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.miravo.xentrop.ui.design.resolveChatTopBarLightingState

@Composable
internal fun ChatMainBodyTopBar(
    isVoicePlaying: Boolean,
    listState: LazyListState,
    uiState: ChatScreenUiProjection,
    onBackClick: () -> Unit,
    showContactDetails: MutableState<Boolean>,
    onVerifyClick: (String) -> Unit,
    onCallClick: (Boolean, String) -> Unit,
    isRecording: MutableState<Boolean>,
    inputFocused: MutableState<Boolean>,
) {
    // The last argument is fixed at 0f, so only the three flags change the lighting result.
    val topBarLightingState = resolveChatTopBarLightingState(
        isRecording.value,
        isVoicePlaying,
        inputFocused.value,
        0f,
    )
    // A null name falls back to "Chat"; an empty name is passed through unchanged.
    val actualContactName = uiState.contactName ?: "Chat"
    val actualContactAvatarUrl = uiState.contactAvatarUrl
    val isSavedMessages = uiState.isSavedMessages
    val isContactPfVerified = uiState.isContactVerified
    val isContactBlocked = uiState.isContactBlocked
    val contactPublicKeyHex = uiState.contactPublicKeyHex
    // Keyed on the holder itself, so the handler is rebuilt only when a different MutableState is
    // passed.
    val onShowContactDetails = remember(showContactDetails) {
        ChatMainBodyShowContactDetails(showContactDetails)
    }

    ChatChromeTopBar(
        listState = listState,
        lighting = topBarLightingState,
        contactName = actualContactName,
        contactAvatarUrl = actualContactAvatarUrl,
        isSavedMessages = isSavedMessages,
        isContactVerified = isContactPfVerified,
        isContactBlocked = isContactBlocked,
        contactPublicKeyHex = contactPublicKeyHex,
        onBackClick = onBackClick,
        onContactClick = onShowContactDetails,
        onVerifyClick = onVerifyClick,
        onCallClick = onCallClick,
    )
}
