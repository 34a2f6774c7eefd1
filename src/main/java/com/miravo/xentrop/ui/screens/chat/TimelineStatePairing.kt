/*
 * Combines a message list and a scroll state into one Pair for later collectors.
 */
package com.miravo.xentrop.ui.screens.chat

internal suspend fun pairTimelineState(
    messages: List<MessageUiModel>,
    state: ChatViewModel.TimelineScrollState
): Pair<List<MessageUiModel>, ChatViewModel.TimelineScrollState> = messages to state
