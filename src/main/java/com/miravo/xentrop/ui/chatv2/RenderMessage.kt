package com.miravo.xentrop.ui.chatv2

/**
 * Message row display data for message list.
 */
data class RenderMessage(
    val id: String,
    val text: String?,
    val isMine: Boolean,
    val timeLabel: String,
    val bubble: BubbleType,
    val showAvatar: Boolean,
    val hasMedia: Boolean,
)
