/*
 * Marks the page currently shown as the crop target by copying its index into shared mutable
 * state.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State

internal class TerraMediaPreviewCrop(
    private val currentPage: State<Int>,
    private val cropTargetPage: MutableIntState
) : () -> Unit {
    override fun invoke() {
        cropTargetPage.intValue = currentPage.value
    }
}
