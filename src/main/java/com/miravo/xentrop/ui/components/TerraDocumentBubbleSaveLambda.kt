/*
 * Adapts a no-argument save action into an Offset callback, ignoring the position passed in.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.ui.geometry.Offset

internal class TerraDocumentBubbleSaveLambda(
    private val onSave: () -> Unit,
) : (Offset) -> Unit {
    override fun invoke(position: Offset) {
        onSave()
    }
}
