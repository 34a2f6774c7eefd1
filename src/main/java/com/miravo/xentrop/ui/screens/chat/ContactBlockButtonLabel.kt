/*
 * Renders the block button's label text inside a row, choosing its wording and colour from the
 * contact's current blocked state.
 */
package com.miravo.xentrop.ui.screens.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class ContactBlockButtonLabel(
    private val isContactBlocked: Boolean,
    private val accent: Color,
    private val danger: Color,
) {
    @Composable
    fun RowScope.ContactBlockButtonText() {
        // A blocked contact shows Unblock in the accent colour; otherwise it shows Block in the
        // danger colour.
        Text(
            if (isContactBlocked) "Unblock" else "Block",
            color = if (isContactBlocked) accent else danger,
        )
    }
}
