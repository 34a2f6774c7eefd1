/*
 * Bundles per-message fields as a value; as a data class, two signatures are equal only when every
 * field matches.
 */
package com.miravo.xentrop.ui.screens.chat

internal data class MessageStructureSignature(
    val conversationId: String?,
    val isFromMe: Boolean,
    val type: MessageType,
    val timestamp: Long,
    val isDeleted: Boolean,
    val isViewOnce: Boolean,
    val hasReply: Boolean,
    val hasMediaCaption: Boolean,
    val canJoinMediaGroup: Boolean,
    val mediaBatchId: String?
)
