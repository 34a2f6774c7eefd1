/*
 * Asks the callback to remove the page the pager currently shows, passing its zero-based index.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.foundation.pager.PagerState

internal class TerraMediaPreviewRemove(
    private val onRemove: (Int) -> Unit,
    private val pagerState: PagerState
) : () -> Unit {
    override fun invoke() {
        onRemove(pagerState.currentPage)
    }
}
