/*
 * Flattens a ChatSavedViewportAnchor into a five-element list for Compose saved state. The order
 * must match the indices ChatSavedViewportAnchorRestore reads, because fields are matched only by
 * position.
 */
package com.miravo.xentrop.ui.screens.chat

import androidx.compose.runtime.saveable.SaverScope

internal object ChatSavedViewportAnchorSave : Function2<SaverScope, ChatSavedViewportAnchor, List<Any?>> {
    override fun invoke(scope: SaverScope, anchor: ChatSavedViewportAnchor): List<Any?> {
        return listOf(
            anchor.key,
            anchor.index,
            anchor.offset,
            anchor.messageCount,
            anchor.structureFingerprint,
        )
    }
}
