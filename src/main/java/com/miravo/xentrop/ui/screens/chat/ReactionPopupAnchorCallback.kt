/*
 * Callback that stores the given reaction popup anchor, or null, in the shared state that holds
 * the current anchor.
 */
package com.miravo.xentrop.ui.screens.chat

import androidx.compose.runtime.MutableState

internal class ReactionPopupAnchorCallback(
    private val reactionPopupAnchorDelegate: MutableState<ReactionPopupAnchor?>,
) : Function1<ReactionPopupAnchor?, Unit> {
    override fun invoke(anchor: ReactionPopupAnchor?) {
        reactionPopupAnchorDelegate.value = anchor
    }
}
