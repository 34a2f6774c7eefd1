/*
 * A callback that shows the more menu by setting the shared state to true.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.runtime.MutableState

internal class ShowMoreMenuOpen(private val showMoreMenuState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showMoreMenuState.value = true
    }
}
