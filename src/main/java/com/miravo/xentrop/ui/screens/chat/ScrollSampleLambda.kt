/*
 * Builds a ChatScrollControllerSample from the live list. It records visible and total counts, the
 * first-visible position, the average visible item size, the scroll and drag flags, and an
 * estimated velocity. Velocity compares the current position with the previous sample and its time
 * from the shared Refs, which this class only reads.
 */
package com.miravo.xentrop.ui.screens.chat

import android.os.SystemClock
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import kotlin.jvm.internal.Ref
import kotlin.math.absoluteValue

internal class ScrollSampleLambda(
    private val listState: LazyListState,
    private val previous: Ref.ObjectRef<ChatScrollControllerSample?>,
    private val previousUptimeMs: Ref.LongRef,
    private val isUserDraggingList: State<Boolean>
) : () -> ChatScrollControllerSample {
    override fun invoke(): ChatScrollControllerSample {
        val layout = listState.layoutInfo
        val visibleItems = layout.visibleItemsInfo
        // Integer mean of the visible item sizes; zero when nothing is visible.
        val averageItemSizePx = if (visibleItems.isNotEmpty()) {
            visibleItems.sumOf { it.size } / visibleItems.size
        } else {
            0
        }
        val nowUptimeMs = SystemClock.uptimeMillis()
        val previousSample = previous.element
        // With no previous sample or a zero timestamp the velocity is 0. Elapsed time is floored
        // at 1 ms so the division below never divides by zero.
        val velocityPxPerSec = if (previousSample != null && previousUptimeMs.element > 0L) {
            val elapsedMs = (nowUptimeMs - previousUptimeMs.element).coerceAtLeast(1L)
            // When no item is visible now, this falls back to the previous sample's average, kept
            // at least 1 px.
            val itemSizeBasisPx = averageItemSizePx
                .takeIf { it > 0 }
                ?: previousSample.averageItemSizePx.coerceAtLeast(1)
            val indexDelta = listState.firstVisibleItemIndex - previousSample.firstVisibleIndex
            val offsetDelta = listState.firstVisibleItemScrollOffset - previousSample.firstVisibleOffset
            // Items crossed times item size, plus the offset change. For example, 2 items of 100
            // px and an offset change of -30 give 170 px, which over 50 ms is 3400 px/s.
            val approximateFlingDistancePx = (indexDelta * itemSizeBasisPx) + offsetDelta
            approximateFlingDistancePx.absoluteValue * 1_000f / elapsedMs
        } else {
            0f
        }
        return ChatScrollControllerSample(
            visibleRows = visibleItems.size,
            totalItems = layout.totalItemsCount,
            lastVisibleIndex = visibleItems.maxOfOrNull { it.index } ?: -1,
            firstVisibleIndex = listState.firstVisibleItemIndex,
            firstVisibleOffset = listState.firstVisibleItemScrollOffset,
            averageItemSizePx = averageItemSizePx,
            velocityPxPerSec = velocityPxPerSec,
            isScrollInProgress = listState.isScrollInProgress,
            isUserDragging = isUserDraggingList.value,
            // Following the newest messages while the lowest visible index stays within 14 items.
            isFollowingNewest = visibleItems.minOfOrNull { it.index }
                ?.let { it <= 14 }
                ?: true
        )
    }
}
