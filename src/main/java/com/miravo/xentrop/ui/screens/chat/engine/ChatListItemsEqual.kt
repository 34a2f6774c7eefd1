package com.miravo.xentrop.ui.screens.chat.engine

import com.miravo.xentrop.ui.screens.chat.ChatListItem

/**
 * True when both grouped lists hold equal rows in the same order; rows are data classes, so
 * any changed message field makes them unequal.
 */
internal fun chatListItemsEqual(a: List<ChatListItem>, b: List<ChatListItem>): Boolean {
    if (a === b) return true
    if (a.size != b.size) return false
    for (i in a.indices) {
        val x = a[i]
        val y = b[i]
        if (x !== y && x != y) return false
    }
    return true
}
