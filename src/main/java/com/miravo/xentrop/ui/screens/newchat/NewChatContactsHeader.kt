/*
 * Draws the "ON XENTROP" section label as a LazyItemScope extension, so it can only be called
 * inside lazy-list item content.
 */
package com.miravo.xentrop.ui.screens.newchat

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable()
internal fun LazyItemScope.NewChatContactsHeader() {
    // The text is uppercase in the literal and letterSpacing 1.2sp widens it; the 20dp horizontal
    // padding matches the footer's 20dp inset.
    Text("ON XENTROP", modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant.copy(0.4f), letterSpacing = 1.2.sp, style = MaterialTheme.typography.labelSmall)
}
