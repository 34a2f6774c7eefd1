/*
 * Adapts a no-argument click callback into an Offset handler that ignores where the tap landed.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.ui.geometry.Offset

class TerraMediaOnClickOffset(
    private val onClick: () -> Unit
) : (Offset) -> Unit {

    override fun invoke(offset: Offset) {
        onClick()
    }

}
