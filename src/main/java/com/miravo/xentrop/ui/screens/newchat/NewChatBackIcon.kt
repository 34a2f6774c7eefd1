/*
 * Draws a filled back-arrow icon tinted onSurface at 60% alpha and labelled "Back" for
 * accessibility services.
 */
package com.miravo.xentrop.ui.screens.newchat

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable()
internal fun NewChatBackIcon() {
    // Padding comes before size, so the 18dp glyph sits inside a 10dp margin on each side, giving
    // a 38dp box (10 + 18 + 10).
    Icon(modifier = Modifier.padding(10.dp).size(18.dp),
    imageVector = Icons.Filled.ArrowBack,
    contentDescription = "Back",
    tint = MaterialTheme.colorScheme.onSurface.copy(0.6f))
}
