/*
 * Renders one lazy-list row by using the string at the index as an id, looking up its
 * RenderMessage and drawing it with MessageRowRich, passing false as the second argument.
 */
package com.miravo.xentrop.ui.chatv2.comparison

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.miravo.xentrop.ui.chatv2.RenderMessage
import com.miravo.xentrop.ui.chatv2.row.MessageRowRich

class RichRowItem(
    private val items: List<String>,
    private val renderById: Map<String, RenderMessage>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val id = items[index]
        // Ids without a rendered message are skipped
        renderById[id]?.let { message ->
            MessageRowRich(message, false)
        }
    }
}
