package com.miravo.xentrop.ui.screens.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.miravo.xentrop.ui.design.resolveChatTopBarLightingState

@Composable
internal fun ChatMainBodyTopBar(
    isDark: Boolean,
    listState: LazyListState,
    uiState: ChatScreenUiProjection,
    onBackClick: () -> Unit,
    showContactDetails: MutableState<Boolean>,
    onVerifyClick: (String) -> Unit,
    onCallClick: (Boolean, String) -> Unit,
    isRecording: MutableState<Boolean>,
    inputFocused: MutableState<Boolean>,
) {
    // Rebuilt on every recomposition from the current recording and focus values; the last
    // argument is always 0f here.
    val topBarLightingState = resolveChatTopBarLightingState(
        isRecording.value,
        isDark,
        inputFocused.value,
        0f,
    )
    // Only a null name falls back to "Chat"; an empty name is shown as is.
    val actualContactName = uiState.contactName ?: "Chat"
    val actualContactAvatarUrl = uiState.contactAvatarUrl
    val isSavedMessages = uiState.isSavedMessages
    val isContactPfVerified = uiState.isContactVerified
    val isContactBlocked = uiState.isContactBlocked
    val contactPublicKeyHex = uiState.contactPublicKeyHex
    // Keyed on the MutableState object, so one title-click handler survives recompositions and is
    // rebuilt only when a different state is passed.
    val onShowVerifyDialog = remember(showContactDetails) {
        chatMainBodyToggleContactDetails(showContactDetails)
    }

    ChatChromeTopBar(
        listState = listState,
        lightingState = topBarLightingState,
        contactName = actualContactName,
        contactAvatarUrl = actualContactAvatarUrl,
        isSavedMessages = isSavedMessages,
        isVerified = isContactPfVerified,
        isBlocked = isContactBlocked,
        contactPublicKeyHex = contactPublicKeyHex,
        onBackClick = onBackClick,
        onTitleClick = onShowVerifyDialog,
        onVerifyClick = onVerifyClick,
        onCallClick = onCallClick,
    )
}
