/*
 * Renders one lazy-list row as a full-width Text with 12dp horizontal and 6dp vertical padding,
 * showing the item at the index with "Test " in front.
 */
package com.miravo.xentrop.ui.chatv2.comparison

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class MinimalTextItem(
    private val items: List<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        Text(
            text = "Test ${items[index]}",
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 6.dp),
        )
    }
}
