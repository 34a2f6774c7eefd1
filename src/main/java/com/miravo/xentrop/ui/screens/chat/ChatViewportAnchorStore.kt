/*
 * Keeps up to four anchor snapshots keyed by structure fingerprint and evicts the earliest
 * inserted, alongside the last seen count and fingerprint for callers to compare.
 */
package com.miravo.xentrop.ui.screens.chat

internal class ChatViewportAnchorStore {
    private val anchorsByFingerprint = linkedMapOf<Long, ChatViewportAnchorSnapshot>()
    var previousMessageCount: Int? = null
    var previousStructureFingerprint: Long? = null

    fun put(anchor: ChatViewportAnchorSnapshot) {
        anchorsByFingerprint[anchor.structureFingerprint] = anchor
        // Replacing an existing fingerprint keeps its original insertion slot, so it can still be
        // evicted first.
        while (anchorsByFingerprint.size > 4) {
            val oldestFingerprint = anchorsByFingerprint.keys.firstOrNull() ?: break
            anchorsByFingerprint.remove(oldestFingerprint)
        }
    }

    fun anchorFor(structureFingerprint: Long): ChatViewportAnchorSnapshot? =
        anchorsByFingerprint[structureFingerprint]
}
