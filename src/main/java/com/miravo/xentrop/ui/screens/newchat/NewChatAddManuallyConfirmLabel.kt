/*
 * Renders the Add confirm text for the add-manually flow in TerraCyan with medium weight, matching
 * the add-by-link confirm label.
 */
package com.miravo.xentrop.ui.screens.newchat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.miravo.xentrop.ui.theme.TerraCyan

@Composable()
internal fun NewChatAddManuallyConfirmLabel() {
    Text("Add", color = TerraCyan, fontWeight = FontWeight.Medium)
}
