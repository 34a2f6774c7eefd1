/*
 * Renders Cancel in fixed white at 40% alpha, not a theme colour, so it does not change with the
 * theme.
 */
package com.miravo.xentrop.ui.screens.newchat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable()
internal fun QrScannerCancelLabel() {
    Text("Cancel", color = Color.White.copy(alpha = 0.4f))
}
