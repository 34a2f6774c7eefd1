/*
 * Holds the quoted message shown with a reply; type defaults to text and media fields are
 * optional.
 */
package com.miravo.xentrop.ui.components

import com.miravo.xentrop.ui.screens.chat.MessageType

data class ReplyToMessage(
    val id: String,
    val content: String,
    val senderName: String,
    val isFromMe: Boolean,
    val type: MessageType = MessageType.TEXT,
    val mediaPath: String? = null,
    val mediaMimeType: String? = null
)
