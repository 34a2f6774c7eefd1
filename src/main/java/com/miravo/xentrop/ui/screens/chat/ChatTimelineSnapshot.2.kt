package com.miravo.xentrop.ui.screens.chat

import com.miravo.xentrop.ui.screens.chat.engine.ChatRenderState

/** Combine transform that turns the render state, conversation id and revision into a timeline snapshot. */
internal val chatTimelineSnapshot: suspend (ChatRenderState, String, Int) -> ChatTimelineSnapshot =
    { state, conversationId, revision ->
        buildChatTimelineSnapshot(state, conversationId, revision)
    }
