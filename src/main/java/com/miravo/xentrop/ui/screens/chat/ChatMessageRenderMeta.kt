/*
 * Groups a timestamp label, optional first URL and voice duration in milliseconds.
 */
package com.miravo.xentrop.ui.screens.chat

data class ChatMessageRenderMeta(
    val timestampLabel: String,
    val firstUrl: String?,
    val voiceDurationMs: Long
)
