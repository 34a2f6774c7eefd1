/*
 * Asks for more older messages when the list nears its end and has settled. Each sample is
 * screened cheaply first. The collector then waits out recent motion and re-reads the live list.
 * It calls expandOlderMessageWindow only if every check still passes. The IntRef holds the item
 * count last requested, so this collector does not request the same count twice.
 */
package com.miravo.xentrop.ui.screens.chat

import android.os.SystemClock
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

internal class OlderBoundaryCollector(
    private val lastRequestedTotalItems: Ref.IntRef,
    private val listState: LazyListState,
    private val viewModel: ChatViewModel,
    private val currentCanLoadOlderMessages: State<Boolean>,
    private val currentIsSearchActive: State<Boolean>,
    private val lastScrollActivityAtMs: MutableLongState,
    private val lastHighVelocityScrollAtMs: MutableLongState,
    private val isUserDraggingList: State<Boolean>
) : FlowCollector<ChatOlderBoundarySample> {
    override suspend fun emit(sample: ChatOlderBoundarySample) {
        val nowUptimeMs = SystemClock.uptimeMillis()
        val loadedMessageCount = sample.totalItems
        // Counts the items past the last visible one: 100 items with index 70 last visible leave
        // 29, which is within the limit of 32. An empty list gives Int.MAX_VALUE, so it is never
        // near the edge.
        val remainingItems = if (loadedMessageCount > 0) {
            loadedMessageCount - 1 - sample.lastVisibleIndex
        } else {
            Int.MAX_VALUE
        }
        val isNearWindowEdge = loadedMessageCount > 0 &&
            remainingItems <= 32
        // Any of these ends the sample before waiting; the count check stops repeated requests at
        // a size already requested.
        if (
            !currentCanLoadOlderMessages.value ||
            currentIsSearchActive.value ||
            !isNearWindowEdge ||
            sample.isScrollInProgress ||
            sample.isUserDragging ||
            lastRequestedTotalItems.element == loadedMessageCount
        ) {
            return
        }

        val lastMotionUptimeMs = maxOf(
            lastScrollActivityAtMs.longValue,
            lastHighVelocityScrollAtMs.longValue
        )
        // Wait out the longer of the idle delay and the fling grace period.
        val waitMs = (maxOf(220L, 1200L) - (nowUptimeMs - lastMotionUptimeMs)).coerceAtLeast(0L)
        if (waitMs > 0L) {
            delay(waitMs)
        }

        // The delay may let the list change, so the live list state is re-read rather than
        // trusting the sample.
        val currentLayout = listState.layoutInfo
        val currentLastVisibleIndex = currentLayout.visibleItemsInfo.maxOfOrNull { it.index } ?: -1
        val currentUptimeMs = SystemClock.uptimeMillis()
        val currentRemainingItems = if (currentLayout.totalItemsCount > 0) {
            currentLayout.totalItemsCount - 1 - currentLastVisibleIndex
        } else {
            Int.MAX_VALUE
        }
        // If the total count changed during the wait, the request is dropped.
        val isStillNearEdge = currentLayout.totalItemsCount == sample.totalItems &&
            currentRemainingItems <= 32
        val hasStoppedScrolling = !listState.isScrollInProgress && !isUserDraggingList.value
        // These are rechecked with the current time, since any motion during the delay moves the
        // timestamps forward.
        val isSettled = currentUptimeMs - lastScrollActivityAtMs.longValue >= 220L
        val hasStoppedFlinging = currentUptimeMs - lastHighVelocityScrollAtMs.longValue >= 1200L
        if (
            isStillNearEdge &&
            hasStoppedScrolling &&
            isSettled &&
            hasStoppedFlinging &&
            currentCanLoadOlderMessages.value &&
            !currentIsSearchActive.value &&
            lastRequestedTotalItems.element != loadedMessageCount
        ) {
            // Set before the call so that later samples at this count return early.
            lastRequestedTotalItems.element = loadedMessageCount
            viewModel.expandOlderMessageWindow()
        }
    }
}
