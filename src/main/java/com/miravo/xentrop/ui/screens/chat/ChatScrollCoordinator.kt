package com.miravo.xentrop.ui.screens.chat

import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Centralizes scroll / anchor policy so active reading position always wins over live newest content.
 */
internal object ChatScrollCoordinator {

    /**
     * Following the live edge means the first visible row is near the newest timeline items.
     * An empty viewport counts as following.
     */
    fun isFollowingNewest(
        listState: androidx.compose.foundation.lazy.LazyListState
    ): Boolean {
        // The smallest index is taken instead of the first entry, so this does not depend on the
        // order of visibleItemsInfo.
        val visible = listState.layoutInfo.visibleItemsInfo
        // This makes an empty or not yet laid out list auto-follow new messages and hides the
        // scroll button.
        if (visible.isEmpty()) return true
        val firstVisibleIndex = visible.minOf { it.index }
        // With the threshold at 14, a first visible index of 14 still counts as following, while
        // 15 counts as reading history.
        return firstVisibleIndex <= FOLLOW_NEWEST_FIRST_VISIBLE_INDEX_THRESHOLD
    }

    /**
     * Auto-follow newest only when not searching, not scrolling and not reading history.
     *
     * This is the core reading-anchor rule: once the user detaches from the live edge,
     * incoming messages must never yank the viewport.
     */
    fun shouldFollowNewMessage(
        listState: androidx.compose.foundation.lazy.LazyListState,
        isSearchActive: Boolean
    ): Boolean = !isSearchActive && !listState.isScrollInProgress && isFollowingNewest(listState)

    /**
     * This is the exact inverse of isFollowingNewest, so the button shows precisely when
     * auto-follow is off.
     */
    fun shouldShowScrollFab(
        listState: androidx.compose.foundation.lazy.LazyListState
    ): Boolean = !isFollowingNewest(listState)

    /**
     * Anchor restore is only done while the user is reading away from newest.
     */
    fun shouldRestoreAnchor(
        listState: androidx.compose.foundation.lazy.LazyListState,
        isSearchActive: Boolean,
        isListScrolling: Boolean
    ): Boolean = !isSearchActive && !isListScrolling && !listState.isScrollInProgress && !isFollowingNewest(listState)

    /**
     * Waits (up to 250 ms) until the list layout reports enough items before a programmatic scroll.
     */
    suspend fun awaitItemCount(
        listState: androidx.compose.foundation.lazy.LazyListState,
        expectedItems: Int,
    ) {
        // A zero or negative count has nothing to wait for.
        if (expectedItems <= 0) return
        // If the items are already laid out, return without starting a snapshot flow.
        if (listState.layoutInfo.totalItemsCount >= expectedItems) return
        // On timeout this returns quietly with no exception, so the caller scrolls against
        // whatever count is laid out.
        withTimeoutOrNull(250L) {
            // snapshotFlow re-reads layoutInfo on each snapshot change, and first cancels
            // collection once the count is reached.
            snapshotFlow { listState.layoutInfo.totalItemsCount }.first { it >= expectedItems }
        }
    }

    /** How many items from the feed end still counts as "following newest" for scroll-button visibility. */
    private const val FOLLOW_NEWEST_TAIL_INDEX_THRESHOLD = 14

    /**
     * Highest first-visible index that still counts as following newest; kept equal to
     * [FOLLOW_NEWEST_TAIL_INDEX_THRESHOLD] so FAB and follow-newest agree.
     */
    private const val FOLLOW_NEWEST_FIRST_VISIBLE_INDEX_THRESHOLD = FOLLOW_NEWEST_TAIL_INDEX_THRESHOLD
}
