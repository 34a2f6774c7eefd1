/*
 * Builds a full-width header for one DateGroup in a lazy list: a dark vertical gradient backs a
 * rounded pill, and the pill shows the group's label through DateLabelContent. Because invoke
 * extends LazyItemScope, it can only be called inside a lazy list item or header block.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Sticky date header for the media gallery.
 * Shows the date label on a semi-transparent gradient background.
 */
class StickyDateHeader(
    private val group: DateGroup
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The gradient fades from 70% to 50% black and then to transparent, so the header blends
        // into the content below. The extra bottom padding gives 8 + 4 = 12 dp beneath the pill.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                // Semi-transparent gradient overlay
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Color.Black.copy(alpha = 0.7f),
                            Color.Black.copy(alpha = 0.5f),
                            Color.Transparent
                        )
                    )
                )
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .padding(bottom = 4.dp),
            contentAlignment = Alignment.Center
        ) {
            Surface(
                shape = RoundedCornerShape(16.dp),
                color = Color(0xFF1A1A1A).copy(alpha = 0.85f)
            ) {
                // A new DateLabelContent is built on each recomposition and invoked at once.
                DateLabelContent(group)()
            }
        }
    }
}
