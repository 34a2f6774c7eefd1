package com.miravo.xentrop.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.miravo.xentrop.ui.theme.Ton618Typography

/**
 * Shows an upper-cased date label between two horizontal rules.
 */
@Composable
fun TerraDateDivider(
    date: String,
    modifier: Modifier = Modifier
) {
    val tokens = rememberGlassTokens()

    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(
                vertical = 16.dp
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Both rules have weight 1f, so they split the width left after the label equally, keeping
        // the label centred.
        HorizontalDivider(
            modifier = Modifier.weight(1f),
            color = tokens.textMuted
        )

        // An empty date still leaves a 32dp gap between the rules.
        Text(
            text = date.uppercase(),
            modifier = Modifier.padding(horizontal = 16.dp),
            style = MaterialTheme.typography.labelSmall,
            color = tokens.textSecondary,
            letterSpacing = Ton618Typography.trackingLabel
        )

        HorizontalDivider(
            modifier = Modifier.weight(1f),
            color = tokens.textMuted
        )
    }
}
