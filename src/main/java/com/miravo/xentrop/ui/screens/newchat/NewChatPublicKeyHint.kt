/*
 * Shows the hint naming the accepted key formats, base64 or 64-char hex, at 40% onSurfaceVariant
 * alpha in bodySmall; it checks no input itself.
 */
package com.miravo.xentrop.ui.screens.newchat

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable()
internal fun NewChatPublicKeyHint() {
    Text("Base64 or 64-char hex public key", color = MaterialTheme.colorScheme.onSurfaceVariant.copy(0.4f), style = MaterialTheme.typography.bodySmall)
}
