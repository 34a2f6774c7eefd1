/*
 * Sets the shared isDragging state to true each time it is invoked.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.runtime.MutableState

private class DragStartCallback(
    private val isDragging: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        isDragging.value = true
    }
}
