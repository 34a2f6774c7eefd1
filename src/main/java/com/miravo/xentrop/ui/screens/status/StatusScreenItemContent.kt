/*
 * Renders one status row: looks up story info by lazy-list index and passes a tap on it to the
 * view callback.
 */
package com.miravo.xentrop.ui.screens.status

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class StatusScreenItemContent(private val items: List<ContactStoryInfo>, private val onViewStory: (ContactStoryInfo) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must lie within items, else this throws.
        val item = items[index]
        ContactStoryItem(item.contactName, item.avatarUrl, item.hasUnviewed, item.lastStoryTime, item.storyCount, { onViewStory(item) })
    }
}
