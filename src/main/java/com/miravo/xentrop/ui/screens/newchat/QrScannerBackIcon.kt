/*
 * Draws the QR scanner's white back arrow, which accessibility services read out as "Back". It
 * sets no click handler of its own, so a press does something only if the caller wraps the icon in
 * one.
 */
package com.miravo.xentrop.ui.screens.newchat

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable()
internal fun QrScannerBackIcon() {
    // The AutoMirrored icon flips in right-to-left layouts. Padding before size gives 20 + 2×12 =
    // 44 dp overall.
    Icon(modifier = Modifier.padding(12.dp).size(20.dp),
    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
    contentDescription = "Back",
    tint = Color.White)
}
