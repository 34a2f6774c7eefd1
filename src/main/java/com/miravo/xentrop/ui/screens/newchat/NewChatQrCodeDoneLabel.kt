/*
 * Renders "Done" at 60% onSurface alpha for the QR code view, in the same muted style as Copy
 * Link.
 */
package com.miravo.xentrop.ui.screens.newchat

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable()
internal fun NewChatQrCodeDoneLabel() {
    Text("Done", color = MaterialTheme.colorScheme.onSurface.copy(0.6f))
}
