/*
 * Copies a visibility change into the shared bars state only while its page is the pager's current
 * one; other pages' calls are ignored.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState

private class PageVisibilityCallback(
    private val pagerState: PagerState,
    private val page: Int,
    private val barsVisible: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(visible: Boolean) {
        if (pagerState.currentPage == page) {
            barsVisible.value = visible
        }
    }
}
