/*
 * Rebuilds a ChatSavedViewportAnchor from the positional list that ChatSavedViewportAnchorSave
 * writes, reading each field by its index.
 */
package com.miravo.xentrop.ui.screens.chat

internal object ChatSavedViewportAnchorRestore : Function1<List<Any?>, ChatSavedViewportAnchor> {
    override fun invoke(restored: List<Any?>): ChatSavedViewportAnchor {
        return ChatSavedViewportAnchor().apply {
            key = restored.getOrNull(0) as? String
            // Each slot uses a safe cast. A short list or a wrong type gives null for the key and
            // zero for the numbers, so an empty list restores index 0 and offset 0.
            index = restored.getOrNull(1) as? Int ?: 0
            offset = restored.getOrNull(2) as? Int ?: 0
            messageCount = restored.getOrNull(3) as? Int ?: 0
            structureFingerprint = restored.getOrNull(4) as? Long ?: 0L
        }
    }
}
