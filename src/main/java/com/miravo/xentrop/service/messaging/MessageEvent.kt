/*
 * Defines a closed set of messaging events as immutable data classes that carry identifiers and a
 * few flags or values, not full message objects. Because the parent is sealed, an exhaustive when
 * over MessageEvent must cover every subtype, so adding one forces each such when to change.
 */
package com.miravo.xentrop.service.messaging

/**
 * Events describing messaging activity.
 */
sealed class MessageEvent {
    /**
     * Carries both the conversation and message ids, while MessageSent carries only the message
     * id.
     */
    data class MessageReceived(
        val conversationId: String,
        val messageId: String
    ) : MessageEvent()

    data class MessageSent(
        val messageId: String
    ) : MessageEvent()

    data class MessageFailed(
        val messageId: String,
        val reason: String
    ) : MessageEvent()

    data class MessageEdited(
        val messageId: String
    ) : MessageEvent()

    /**
     * Both values of forEveryone share this one type, so handlers must branch on the flag.
     */
    data class MessageDeleted(
        val messageId: String,
        val forEveryone: Boolean
    ) : MessageEvent()

    data class NewConversation(
        val conversationId: String
    ) : MessageEvent()

    data class TypingIndicator(
        val conversationId: String,
        val isTyping: Boolean
    ) : MessageEvent()

    data class ContactProfileUpdated(
        val contactId: String
    ) : MessageEvent()

    /**
     * progress is a raw Float with no range check here.
     */
    data class MediaUploadProgress(
        val messageId: String,
        val progress: Float
    ) : MessageEvent()

    /**
     * Being a separate type from MessageFailed lets handlers pick out retryable upload failures by
     * type rather than by reading reason.
     */
    data class MediaUploadRetryableFailure(
        val messageId: String,
        val reason: String
    ) : MessageEvent()

    data class SessionEstablished(
        val conversationId: String
    ) : MessageEvent()

    data class ViewOnceViewed(
        val messageId: String
    ) : MessageEvent()

    /** Decryption failed for a conversation. */
    data class DecryptionFailed(
        val conversationId: String,
        val reason: String
    ) : MessageEvent()

    /** A sequence number gap was detected. */
    data class SequenceGap(
        val conversationId: String,
        val expectedSeq: Long,
        val receivedSeq: Long,
        val gapSize: Long
    ) : MessageEvent()

    /** Incoming call received. */
    data class IncomingCall(
        val conversationId: String,
        val callId: String,
        val isVideo: Boolean,
        val callerName: String?
    ) : MessageEvent()

    /** Call state changed. */
    data class CallStateChanged(
        val callId: String,
        val state: String
    ) : MessageEvent()

    /** Message delivery status updated. */
    data class MessageStatusUpdated(
        val messageId: String,
        val status: Int
    ) : MessageEvent()
}
