package com.miravo.xentrop.ui.screens.chat

/**
 * True when the loaded history is non-empty and holds at least [limit] messages.
 */
internal suspend fun canLoadOlderMessagesPredicate(
    list: List<MessageUiModel>,
    limit: Int
): Boolean = list.isNotEmpty() && list.size >= limit
