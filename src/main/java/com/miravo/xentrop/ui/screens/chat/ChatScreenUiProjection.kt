package com.miravo.xentrop.ui.screens.chat

/**
 * UI controls and header projection for ChatScreen: contact header fields, sending/error
 * status, dialog flags and the current edit and reply targets.
 */
internal data class ChatScreenUiProjection(
    val conversationId: String? = null,
    val contactName: String? = null,
    val contactAvatarUrl: String? = null,
    val contactPublicKeyHex: String? = null,
    val isContactVerified: Boolean = false,
    val isContactBlocked: Boolean = false,
    val isSavedMessages: Boolean = false,
    val isSending: Boolean = false,
    val error: String? = null,
    val showForwardDialog: Boolean = false,
    val showDeleteDialog: Boolean = false,
    val deleteForEveryone: Boolean = false,
    val editingMessageId: String? = null,
    val replyToMessage: ReplyToMessage? = null,
)
