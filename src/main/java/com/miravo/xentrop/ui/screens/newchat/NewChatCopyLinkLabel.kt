/*
 * Renders "Copy Link" at 60% onSurface alpha, quieter than the TerraCyan Share label.
 */
package com.miravo.xentrop.ui.screens.newchat

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable()
internal fun NewChatCopyLinkLabel() {
    Text("Copy Link", color = MaterialTheme.colorScheme.onSurface.copy(0.6f))
}
