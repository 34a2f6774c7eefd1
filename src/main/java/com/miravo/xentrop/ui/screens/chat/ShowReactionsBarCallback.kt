/*
 * Callback that writes the given visibility into the shared show-reactions-bar flag, showing or
 * hiding the bar.
 */
package com.miravo.xentrop.ui.screens.chat

import androidx.compose.runtime.MutableState

internal class ShowReactionsBarCallback(
    private val showReactionsBarDelegate: MutableState<Boolean>,
) : Function1<Boolean, Unit> {
    override fun invoke(isVisible: Boolean) {
        showReactionsBarDelegate.value = isVisible
    }
}
