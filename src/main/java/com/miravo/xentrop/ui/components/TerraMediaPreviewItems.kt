/*
 * Fills a lazy row with one thumbnail per media URI. It highlights the page the pager shows and
 * flags pages that have a caption. Tapping a thumbnail scrolls the pager to it.
 */
package com.miravo.xentrop.ui.components

import android.net.Uri
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TerraMediaPreviewItems(
    private val mediaUris: List<Uri>,
    private val pagerState: PagerState,
    private val captions: Map<Int, String>,
    private val glassTokens: GlassTokens,
    private val previewScope: CoroutineScope
) : (LazyListScope) -> Unit {
    override fun invoke(lazyRow: LazyListScope) {
        lazyRow.items(mediaUris.size) { index ->
            val uri = mediaUris[index]
            val selected = index == pagerState.currentPage
            // A missing, empty or whitespace-only caption entry counts as having no caption.
            PreviewThumbnail(uri, index, selected, !captions[index].isNullOrBlank(), glassTokens.accent) {
                // The animated scroll suspends, so it runs in a coroutine launched in the supplied
                // scope.
                previewScope.launch { pagerState.animateScrollToPage(index) }
            }
        }
    }
}
