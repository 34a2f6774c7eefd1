/*
 * Renders the Cancel text for the add-by-link flow at 60% onSurfaceVariant alpha, weaker than the
 * TerraCyan Add label.
 */
package com.miravo.xentrop.ui.screens.newchat

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable()
internal fun NewChatAddByLinkCancelLabel() {
    Text("Cancel", color = MaterialTheme.colorScheme.onSurfaceVariant.copy(0.6f))
}
