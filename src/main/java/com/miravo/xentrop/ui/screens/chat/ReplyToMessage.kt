/*
 * Snapshot of a quoted message for a reply: id, text, sender, direction, type and optional media.
 */
package com.miravo.xentrop.ui.screens.chat

data class ReplyToMessage(
        val id: String,
        val content: String,
        val senderName: String,
        val isFromMe: Boolean,
        val type: MessageType = MessageType.TEXT,
        val mediaPath: String? = null,
        val mediaMimeType: String? = null
)
