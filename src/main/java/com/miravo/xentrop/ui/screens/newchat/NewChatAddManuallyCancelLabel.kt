/*
 * Renders the Cancel text for the add-manually flow, with the same text and 60% onSurfaceVariant
 * alpha as the add-by-link cancel label.
 */
package com.miravo.xentrop.ui.screens.newchat

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable()
internal fun NewChatAddManuallyCancelLabel() {
    Text("Cancel", color = MaterialTheme.colorScheme.onSurfaceVariant.copy(0.6f))
}
