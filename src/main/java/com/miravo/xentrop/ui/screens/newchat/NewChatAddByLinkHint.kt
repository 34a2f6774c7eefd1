package com.miravo.xentrop.ui.screens.newchat

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable()
internal fun NewChatAddByLinkHint() {
    // The example link format is dimmed to 40% alpha, fainter than the 60% action labels.
    Text("xentrop://add/...", color = MaterialTheme.colorScheme.onSurfaceVariant.copy(0.4f), style = MaterialTheme.typography.bodySmall)
}
