/*
 * Exposes the list's isScrollInProgress as a no-argument lambda that reads a fresh value on each
 * call.
 */
package com.miravo.xentrop.ui.screens.chat

import androidx.compose.foundation.lazy.LazyListState

internal class ChatMainBodyScrollInProgress(
    private val listState: LazyListState
) : () -> Boolean {
    override fun invoke(): Boolean = listState.isScrollInProgress
}
