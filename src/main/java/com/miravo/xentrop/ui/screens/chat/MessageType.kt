package com.miravo.xentrop.ui.screens.chat

/**
 * What type of content a message holds.
 */
enum class MessageType {
    /**
     * Ordinals follow declaration order, so inserting a constant shifts every later one.
     */
    TEXT,
    IMAGE,
    VIDEO,
    VOICE,
    FILE,
    CALL
}
