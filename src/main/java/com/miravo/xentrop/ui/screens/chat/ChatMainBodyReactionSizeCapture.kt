/*
 * Stores the reaction popup's measured size, in pixels, into shared state whenever layout
 * coordinates are passed in.
 */
package com.miravo.xentrop.ui.screens.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.IntSize

internal class ChatMainBodyReactionSizeCapture(
    private val reactionPopupSizeState: MutableState<IntSize>
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coords: LayoutCoordinates) {
        reactionPopupSizeState.value = coords.size
    }
}
