/*
 * Passes the caption, media paths and the pager's current page to GalleryCaptionThumbnailContent
 * inside the given column scope.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class GalleryCaptionPage(
    private val caption: String,
    private val mediaPaths: List<String>,
    private val pagerState: PagerState,
    private val scope: CoroutineScope
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(p1: ColumnScope) {
        with(p1) {
            // The index callback launches in the supplied scope because animateScrollToPage
            // suspends, so each selection starts its own coroutine.
            GalleryCaptionThumbnailContent(caption, mediaPaths, pagerState.currentPage) { idx ->
                scope.launch { pagerState.animateScrollToPage(idx) }
            }
        }
    }
}
