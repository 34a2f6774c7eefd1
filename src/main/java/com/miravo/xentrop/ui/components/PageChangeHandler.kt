/*
 * Scrolls the pager to a chosen page with animation, launching each request in the given scope so
 * callers need not suspend.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PageChangeHandler(
    private val scope: CoroutineScope,
    private val pagerState: PagerState,
) : Function1<Int, Unit> {
    override fun invoke(index: Int) {
        scope.launch {
            pagerState.animateScrollToPage(index)
        }
    }
}
