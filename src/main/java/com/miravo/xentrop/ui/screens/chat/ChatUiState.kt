/*
 * Holds the chat screen's state as one immutable value: conversation and contact details, status
 * flags, per-key upload progress and failures, and the dialog, reply, selection and edit choices.
 * Every field has a default, so a bare constructor gives an empty, idle screen.
 */
package com.miravo.xentrop.ui.screens.chat

/**
 * Updates go through copy, which keeps every field not named; equality compares all fields.
 */
data class ChatUiState(
    val conversationId: String? = null,
    val contactName: String? = null,
    val contactId: String? = null,
    val contactPublicKeyHex: String? = null,
    val contactAvatarUrl: String? = null,
    val isContactVerified: Boolean = false,
    val isContactBlocked: Boolean = false,
    val isSavedMessages: Boolean = false,
    val isOnline: Boolean = false,
    val isTyping: Boolean = false,
    val isLoading: Boolean = false,
    val isSending: Boolean = false,
    val isSyncing: Boolean = false,
    val errorMessage: String? = null,
    val uploadProgress: Map<String, Float> = emptyMap(),
    val uploadFailures: Map<String, String> = emptyMap(),
    val selectedMessage: MessageUiModel? = null,
    val replyToMessage: ReplyToMessage? = null,
    val showForwardDialog: Boolean = false,
    val showDeleteDialog: Boolean = false,
    val deleteForEveryone: Boolean = false,
    // Edit mode — non-null means an existing message is being edited
    val editingMessageId: String? = null
)
