/*
 * Renders the "My QR Code" heading. fillMaxWidth gives the Text the full width, so
 * TextAlign.Center centres the words in the parent rather than in the Text's own wrapped width.
 */
package com.miravo.xentrop.ui.screens.newchat

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

@Composable()
internal fun NewChatQrCodeTitle() {
    Text("My QR Code", modifier = Modifier.fillMaxWidth(), fontWeight = FontWeight.Medium, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleMedium)
}
