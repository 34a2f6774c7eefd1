package com.miravo.xentrop.ui.screens.chat

/**
 * Delivery status of a message.
 */
enum class MessageStatus {
    /**
     * Ordinals follow declaration order, so reordering changes ordinal and compareTo results.
     */
    SENDING,
    SENT,
    DELIVERED,
    READ,
    FAILED
}
