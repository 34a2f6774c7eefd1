/*
 * Lists the delivery states a message can be in, including failure.
 */
package com.miravo.xentrop.ui.components

enum class MessageStatus {
    SENDING, SENT, DELIVERED, READ, FAILED
}
