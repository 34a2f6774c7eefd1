/*
 * Renders the "Add Manually" heading in titleMedium with medium weight, styled the same as the
 * add-by-link title, with no colour of its own.
 */
package com.miravo.xentrop.ui.screens.newchat

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable()
internal fun NewChatAddManuallyTitle() {
    Text("Add Manually", fontWeight = FontWeight.Medium, style = MaterialTheme.typography.titleMedium)
}
