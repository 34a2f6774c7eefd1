/*
 * A callback that hides the more menu by setting the shared state to false.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.runtime.MutableState

internal class ShowMoreMenuClose(private val showMoreMenuState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showMoreMenuState.value = false
    }
}
