/*
 * Forwards an edited caption to the callback, tagged with the page index read from state at call
 * time.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.runtime.State

internal class TerraMediaPreviewCaptionChange(
    private val onCaptionChange: (Int, String) -> Unit,
    private val currentPage: State<Int>
) : (String) -> Unit {
    override fun invoke(it: String) {
        onCaptionChange(currentPage.value, it)
    }
}
