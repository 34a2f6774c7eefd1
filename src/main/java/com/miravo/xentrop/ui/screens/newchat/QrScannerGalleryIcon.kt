/*
 * Draws the photo-library icon in fixed white at 80% alpha, labelled "Pick from gallery" for
 * accessibility services.
 */
package com.miravo.xentrop.ui.screens.newchat

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable()
internal fun QrScannerGalleryIcon() {
    // Padding before size gives a 44dp box (12 + 20 + 12) around a 20dp glyph; Icons.Default is
    // the same set as Icons.Filled.
    Icon(modifier = Modifier.padding(12.dp).size(20.dp),
    imageVector = Icons.Default.PhotoLibrary,
    contentDescription = "Pick from gallery",
    tint = Color.White.copy(alpha = 0.8f))
}
