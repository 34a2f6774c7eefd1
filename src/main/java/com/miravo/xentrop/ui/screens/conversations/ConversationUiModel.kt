/*
 * Holds one conversation's display values as a single immutable value.
 */
package com.miravo.xentrop.ui.screens.conversations

/**
 * Last-message text and time are nullable, so a conversation with no messages still fits; the four
 * trailing fields default to false or null.
 */
data class ConversationUiModel(
    val id: String,
    val displayName: String,
    val lastMessageText: String?,
    val lastMessageTime: Long?,
    val unreadCount: Int,
    val isGroup: Boolean,
    val isOnline: Boolean = false,
    val isVerified: Boolean = false,
    val avatarUrl: String? = null,
    val isSavedMessages: Boolean = false
)
