/*
 * Crop callback that takes an index and a normalized rectangle, ignores both, and returns Unit.
 */
package com.miravo.xentrop.ui.components

import com.miravo.xentrop.ui.media.NormalizedCropRect

internal object TerraMediaPreviewNoopCropCallback : (Int, NormalizedCropRect) -> Unit {
    override fun invoke(
        p1: Int,
        p2: NormalizedCropRect,
    ) = Unit
}
