/*
 * Renders "Share" in TerraCyan with medium weight, the emphasised action set against the muted
 * Copy Link label.
 */
package com.miravo.xentrop.ui.screens.newchat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.miravo.xentrop.ui.theme.TerraCyan

@Composable()
internal fun NewChatShareLabel() {
    Text("Share", color = TerraCyan, fontWeight = FontWeight.Medium)
}
