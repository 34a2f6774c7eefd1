/*
 * Snapshots the list layout into a ChatOlderBoundarySample holding the total item count, the
 * highest visible index, and whether the list is scrolling or being dragged.
 */
package com.miravo.xentrop.ui.screens.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State

internal class OlderBoundaryLambda(
    private val listState: LazyListState,
    private val isUserDraggingList: State<Boolean>
) : () -> ChatOlderBoundarySample {
    override fun invoke(): ChatOlderBoundarySample {
        val layout = listState.layoutInfo
        // lastVisibleIndex is -1 when no item is visible, which leaves the remaining-item count
        // large.
        return ChatOlderBoundarySample(
            totalItems = layout.totalItemsCount,
            lastVisibleIndex = layout.visibleItemsInfo.maxOfOrNull { it.index } ?: -1,
            isScrollInProgress = listState.isScrollInProgress,
            isUserDragging = isUserDraggingList.value
        )
    }
}
