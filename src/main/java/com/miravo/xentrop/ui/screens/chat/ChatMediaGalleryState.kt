/*
 * Parallel media lists for one conversation, plus a lookup from message id to index.
 */
package com.miravo.xentrop.ui.screens.chat

import com.miravo.xentrop.ui.components.MediaViewerInfo

data class ChatMediaGalleryState(
    val paths: List<String>,
    val keys: List<String>,
    val keyIndex: Map<String, Int>,
    val info: List<MediaViewerInfo>
)
