/*
 * Renders a fixed Cancel label in the secondary text colour, as a row-scoped composable that can
 * only be called inside a row.
 */
package com.miravo.xentrop.ui.screens.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class ContactCancelButtonLabel(
    private val secondaryText: Color,
) {
    @Composable
    fun RowScope.ContactCancelButtonText() {
        Text("Cancel", color = secondaryText)
    }
}
