/*
 * Pairs the message-id order that the scroll-anchor helpers take with a map from id to message.
 */
package com.miravo.xentrop.ui.chatv2

data class ChatV2State(
    val orderedIds: List<String>,
    val items: Map<String, RenderMessage>,
)
