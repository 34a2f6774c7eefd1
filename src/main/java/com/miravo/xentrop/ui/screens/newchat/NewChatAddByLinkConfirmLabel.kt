/*
 * Renders the Add confirm text for the add-by-link flow in TerraCyan with medium weight, so it
 * stands out against the dimmed Cancel label.
 */
package com.miravo.xentrop.ui.screens.newchat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.miravo.xentrop.ui.theme.TerraCyan

@Composable()
internal fun NewChatAddByLinkConfirmLabel() {
    Text("Add", color = TerraCyan, fontWeight = FontWeight.Medium)
}
