/*
 * Animates the thumbnail list to the pager's current page.
 */
package com.miravo.xentrop.ui.components

import android.net.Uri
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollThumbnailsToPage(
    thumbListState: LazyListState,
    pagerState: PagerState,
    mediaUris: List<Uri>
) {
    // Clamping keeps the target inside the list when the pager is past the last thumbnail.
    val index = pagerState.currentPage.coerceAtMost(mediaUris.lastIndex)
    thumbListState.animateScrollToItem(index, scrollOffset = -80)
}
