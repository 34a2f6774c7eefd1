/*
 * A saved chat list anchor, tagged with the list structure it matches.
 */
package com.miravo.xentrop.ui.screens.chat

internal data class ChatViewportAnchorSnapshot(
    val key: Any,
    val index: Int,
    val offset: Int,
    val messageCount: Int,
    val structureFingerprint: Long
)
