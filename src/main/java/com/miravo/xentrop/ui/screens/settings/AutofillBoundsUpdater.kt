/*
 * Layout callback that keeps an autofill node's bounding box matching its field's current bounds
 * in the window.
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.compose.runtime.MutableState
import androidx.compose.ui.autofill.AutofillNode
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow

internal class AutofillBoundsUpdater(
    private val node: AutofillNode,
    private val bounds: MutableState<Rect?>
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        bounds.value = coordinates.boundsInWindow()
        // Read back from the state just written, so the node and the state hold the same
        // rectangle.
        node.boundingBox = bounds.value
    }
}
