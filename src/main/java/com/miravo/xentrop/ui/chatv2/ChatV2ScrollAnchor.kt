package com.miravo.xentrop.ui.chatv2

/** Stable visual anchor for restoring offset after list mutations. */
data class ChatV2ScrollAnchor(
    val itemId: String,
    val viewportRelativeOffsetPx: Int,
    val scrollToItemOffsetPx: Int,
)
