/*
 * A gallery to open: parallel media lists and the starting index.
 */
package com.miravo.xentrop.ui.screens.chat

import com.miravo.xentrop.ui.components.MediaViewerInfo

data class ChatMediaViewerRequest(
    val paths: List<String>,
    val keys: List<String>,
    val info: List<MediaViewerInfo>,
    val initialIndex: Int
)
