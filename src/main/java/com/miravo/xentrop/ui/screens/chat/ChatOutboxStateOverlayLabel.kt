/*
 * Shows a small label that reads the pending outbox count followed by "queued", so a count of 3
 * shows as "3 queued". The count is read from a Compose State while composing, so a change to that
 * state recomposes the label.
 */
package com.miravo.xentrop.ui.screens.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.miravo.xentrop.ui.components.GlassTokens
import com.miravo.xentrop.ui.theme.Ton618Typography

internal class ChatOutboxStateOverlayLabel(
    private val glassTokens: GlassTokens,
    private val pendingOutboxCount: State<Int>,
) {
    @Composable
    operator fun invoke() {
        // The count is not checked here, so 0 renders as "0 queued". The style starts from the
        // theme's labelSmall and overrides only font size and letter spacing.
        Text(
            text = "${pendingOutboxCount.value} queued",
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            color = glassTokens.textSecondary,
            style = MaterialTheme.typography.labelSmall.copy(
                fontSize = 10.sp,
                letterSpacing = Ton618Typography.trackingLabel,
            ),
        )
    }
}
