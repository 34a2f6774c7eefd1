/*
 * Adapts a no-argument retry callback into an Offset handler that ignores the tap position.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.ui.geometry.Offset

class TerraMediaRetryOffset(
    private val onRetry: () -> Unit
) : (Offset) -> Unit {

    override fun invoke(offset: Offset) {
        onRetry()
    }

}
