/*
 * Draws a DateGroup's dateLabel as small, slightly translucent white text; calling the instance
 * renders it, and the only state it holds is the group passed in.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Date label text content.
 *
 * Renders the date label in 80% white text.
 */
class DateLabelContent(
    private val group: DateGroup,
) {
    @Composable
    operator fun invoke() {
        // The padding sets the label's inset inside its host, such as the rounded Surface in
        // StickyDateHeader.
        Text(
            text = group.dateLabel,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 5.dp),
            color = Color.White.copy(alpha = 0.80f),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
