package com.miravo.xentrop.ui.chatv2

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.delay
import kotlin.math.abs

/**
 * Index 0 is treated as the newest row; with no visible items this reports true.
 */
fun LazyListState.isScrolledToNewest(offsetTolerancePx: Int = 20): Boolean =
    layoutInfo.visibleItemsInfo.firstOrNull()?.let { first ->
        first.index == 0 && abs(firstVisibleItemScrollOffset) <= offsetTolerancePx
    } ?: true

/**
 * Measure the anchor item's viewport-relative position.
 *
 * Uses [LazyListState.firstVisibleItemIndex] to locate the item by list index;
 * [orderedIds] provides the mapping from index to item id.
 *
 * If the list is empty or no id exists at that index, [captureAnchor] returns null
 * and no restore will occur.
 */
fun LazyListState.captureAnchor(orderedIds: List<String>): ChatV2ScrollAnchor? {
    if (orderedIds.isEmpty()) return null
    // Clamps a stale index past the end of the list to the last id.
    val index = firstVisibleItemIndex.coerceIn(orderedIds.indices)
    val itemId = orderedIds.getOrNull(index) ?: return null
    // Falls back to 0 when the anchor row has no layout info yet.
    val viewportRelativeOffsetPx = layoutInfo.visibleItemsInfo
        .firstOrNull { it.index == index }
        ?.offset
        ?: 0
    return ChatV2ScrollAnchor(
        itemId = itemId,
        viewportRelativeOffsetPx = viewportRelativeOffsetPx,
        scrollToItemOffsetPx = firstVisibleItemScrollOffset,
    )
}

/**
 * Apply the coarse anchor move only.
 *
 * Scrolls to the anchor item's current index with its saved scroll offset. It does not
 * perform the final fine-grained readback-based correction — that happens separately
 * once layout has had a chance to settle.
 */
suspend fun LazyListState.restoreAnchorApprox(
    anchor: ChatV2ScrollAnchor,
    orderedIds: List<String>,
) {
    // If the anchor id is no longer in the list, no scroll happens.
    val newIndex = orderedIds.indexOf(anchor.itemId).takeIf { it >= 0 } ?: return
    scrollToItem(index = newIndex, scrollOffset = anchor.scrollToItemOffsetPx)
}

/**
 * Final fine-grained correction after layout has settled for one or more frames.
 * Reads back the target row's current viewport offset and corrects by the residual.
 */
suspend fun LazyListState.correctAnchorAfterLayout(
    anchor: ChatV2ScrollAnchor,
    orderedIds: List<String>,
    reverseLayout: Boolean = true,
) {
    // Skips the correction while a scroll is running, so it never fights an active gesture.
    if (isScrollInProgress) return
    val newIndex = orderedIds.indexOf(anchor.itemId).takeIf { it >= 0 } ?: return
    val anchorInfo = layoutInfo.visibleItemsInfo.firstOrNull { it.index == newIndex } ?: return
    // Example: saved offset -30, now -42, gives delta -12; with reverseLayout the correction is
    // +12.
    val delta = anchorInfo.offset - anchor.viewportRelativeOffsetPx
    // reverseLayout flips the scroll direction
    val correction = if (reverseLayout) -delta else delta
    // Residuals under one pixel are ignored.
    if (abs(correction) < 1) return

    scroll { scrollBy(correction.toFloat()) }
}

/**
 * Splits approximate restore and final correction across separate layout passes.
 */
suspend fun LazyListState.restoreAnchorStable(
    anchor: ChatV2ScrollAnchor,
    orderedIds: List<String>,
    reverseLayout: Boolean = true,
    includeLateLayoutCorrection: Boolean = true,
) {
    restoreAnchorApprox(anchor, orderedIds)
    // Waits two frames so the layout after scrollToItem is measured before the offset is read
    // back.
    withFrameNanos { }
    withFrameNanos { }
    if (!isScrollInProgress) {
        correctAnchorAfterLayout(anchor, orderedIds, reverseLayout)
    }

    if (!includeLateLayoutCorrection || isScrollInProgress) return

    // Re-apply the final anchor correction after one more short settle window.
    delay(LATE_CORRECTION_SETTLE_MS)
    withFrameNanos { }
    if (isScrollInProgress) return

    correctAnchorAfterLayout(anchor, orderedIds, reverseLayout)
}

/**
 * Runs the split approximate + delayed exact correction path.
 */
suspend fun LazyListState.restoreAnchor(
    anchor: ChatV2ScrollAnchor,
    orderedIds: List<String>,
    reverseLayout: Boolean = true,
    includeLateLayoutCorrection: Boolean = true,
) = restoreAnchorStable(
    anchor = anchor,
    orderedIds = orderedIds,
    reverseLayout = reverseLayout,
    includeLateLayoutCorrection = includeLateLayoutCorrection,
)

private const val LATE_CORRECTION_SETTLE_MS = 24L
