/*
 * Requests rotation of the current page's image, passing the index read from state when invoked.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.runtime.State

internal class TerraMediaPreviewRotate(
    private val onRotateImage: (Int) -> Unit,
    private val currentPage: State<Int>
) : () -> Unit {
    override fun invoke() {
        onRotateImage(currentPage.value)
    }
}
