/*
 * Holds the conversations screen's whole state in one immutable value whose defaults describe an
 * idle screen with nothing loaded.
 */
package com.miravo.xentrop.ui.screens.conversations

/**
 * By default the list is empty, error and link are null, and both loading flags are false.
 */
data class ConversationsUiState(
    val conversations: List<ConversationUiModel> = emptyList(),
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val error: String? = null,
    val shareableLink: String? = null,
    val userDisplayName: String = "",
    val userProfilePhotoUri: String? = null
)
