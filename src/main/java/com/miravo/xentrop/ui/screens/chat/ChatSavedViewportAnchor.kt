/*
 * Mutable holder for a saved scroll position (key, index, offset) with the message count and
 * structure fingerprint recorded alongside it.
 */
package com.miravo.xentrop.ui.screens.chat

internal class ChatSavedViewportAnchor {
    var key: String? = null
    var index: Int = 0
    var offset: Int = 0
    var messageCount: Int = 0
    var structureFingerprint: Long = 0L

    val hasAnchor: Boolean
        get() = key != null

    fun update(
        key: String,
        index: Int,
        offset: Int,
        messageCount: Int,
        structureFingerprint: Long
    ) {
        this.key = key
        this.index = index
        this.offset = offset
        this.messageCount = messageCount
        this.structureFingerprint = structureFingerprint
    }
}
