/*
 * Renders a translucent white position counter such as "3 / 12" from a fixed total and an observed
 * index.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class TerraMediaCountLabel(
    private val totalMediaCount: Int,
    private val visibleMediaIndex: State<Int>,
) {
    @Composable
    operator fun invoke() {
        // Reading visibleMediaIndex.value here makes Compose recompose the label whenever that
        // State changes, while the total stays fixed.
        Text(
            text = "${visibleMediaIndex.value} / $totalMediaCount",
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            color = Color.White.copy(alpha = 0.8f),
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
