/*
 * Adapts a no-argument action into an Offset callback, ignoring the position it receives.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.ui.geometry.Offset

internal class TerraDocumentBubbleCardActionLambda(
    private val cardAction: () -> Unit,
) : (Offset) -> Unit {
    override fun invoke(position: Offset) {
        cardAction()
    }
}
