/*
 * Room row for the call_sessions table, one per callId, holding the call's direction, video flag,
 * state string, offer signal payload, end reason, cleanup flag and timestamps for ringing,
 * notification, telecom, foreground service and presentation steps. Three properties map to
 * columns under other names (state to silentPushState, endReason to terminalReason,
 * lockscreenBlockedReason to notificationOnlyReason), so SQL queries must use the column names.
 * createdAt and updatedAt default to construction time, and copy() keeps the old updatedAt unless
 * it is passed in.
 */
package com.miravo.xentrop.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Persisted call session.
 *
 * Lifecycle is tracked via [state].
 */
@Entity(tableName = "call_sessions")
data class CallSessionEntity(
    @PrimaryKey
    val callId: String,
    val conversationId: String,
    val contactId: String,
    val contactName: String? = null,
    val direction: String,          // "incoming" | "outgoing"
    val isVideo: Boolean,
    @ColumnInfo(name = "silentPushState")
    val state: String,              // see STATE_* constants

    val offerSignalJson: String? = null,

    val offerReceivedAt: Long? = null,
    val ringExpiresAt: Long? = null,
    val notificationPostedAt: Long? = null,
    val telecomRegisteredAt: Long? = null,
    val fgsStartedAt: Long? = null,
    val lastSignalAt: Long? = null,

    @ColumnInfo(name = "terminalReason")
    val endReason: String? = null,

    val cleanupComplete: Boolean = false,

    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),

    // Presentation timestamps.
    val telecomShowUiAt: Long? = null,
    val callActivityShownAt: Long? = null,
    val fullScreenIntentPostedAt: Long? = null,
    val notificationOnlyAt: Long? = null,

    // Reason the preferred presentation surface was blocked, or null.
    @ColumnInfo(name = "notificationOnlyReason")
    val lockscreenBlockedReason: String? = null,

    // Last presentation outcome, or null.
    @ColumnInfo(name = "lastPresentationOutcome")
    val presentationOutcome: String? = null,

    val presentationStartedAt: Long? = null,
    val signalsSeen: Int = 0,
    val terminalAt: Long? = null
) {
    /**
     * Direction and state are stored as plain strings, so the entity accepts any string; only
     * these constants give them meaning.
     */
    companion object {
        const val DIRECTION_INCOMING = "incoming"
        const val DIRECTION_OUTGOING = "outgoing"

        /**
         * Changing a value here changes what is written to silentPushState, while rows already
         * stored keep the old string.
         */
        const val STATE_INCOMING_OFFER_RECEIVED = "incoming_offer_received"
        const val STATE_RINGING_PREPARING = "ringing_preparing"
        const val STATE_RINGING_VISIBLE = "ringing_visible"
        const val STATE_ANSWERING = "answering"
        const val STATE_ACTIVE = "active"
        const val STATE_ENDING = "ending"
        /**
         * This state and the four below are left out of RECOVERABLE_STATES.
         */
        const val STATE_ENDED_REMOTE = "ended_remote"
        const val STATE_REJECTED_LOCAL = "rejected_local"
        const val STATE_MISSED_EXPIRED = "missed_expired"
        const val STATE_FAILED = "failed"
        const val STATE_CLEANUP_COMPLETE = "cleanup_complete"

        /** States treated as recoverable. */
        val RECOVERABLE_STATES = listOf(
            STATE_INCOMING_OFFER_RECEIVED,
            STATE_RINGING_PREPARING,
            STATE_RINGING_VISIBLE,
            STATE_ANSWERING,
            STATE_ACTIVE,
            STATE_ENDING
        )
    }
}
