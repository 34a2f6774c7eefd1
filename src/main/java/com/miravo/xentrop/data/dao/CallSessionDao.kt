/*
 * Tracks the progress of each call in call_sessions, keyed by callId: a silentPushState string, a
 * signal counter, and one timestamp per presentation step. upsert creates or replaces the row.
 * Every other write is an UPDATE that changes only an existing row, so on an unknown callId it
 * does nothing; upsert has to run first. Each update stamps updatedAt with the same now it writes
 * elsewhere. getRecoverable returns rows whose state is in the entity's RECOVERABLE_STATES list.
 */
package com.miravo.xentrop.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.miravo.xentrop.data.entity.CallSessionEntity

@Dao
interface CallSessionDao {
    /**
     * On a key conflict the whole row is replaced, so columns not set in the passed entity lose
     * their earlier values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(session: CallSessionEntity)

    @Query("SELECT * FROM call_sessions WHERE callId = :callId LIMIT 1")
    suspend fun get(callId: String): CallSessionEntity?

    @Query("SELECT * FROM call_sessions WHERE silentPushState IN (:states)")
    suspend fun getRecoverable(
        states: List<String> = CallSessionEntity.RECOVERABLE_STATES,
    ): List<CallSessionEntity>

    /**
     * COALESCE keeps the stored terminalReason when endReason is null, so a state change without a
     * reason never erases an earlier one; only a non-null endReason overwrites it.
     */
    @Query(
        """
        UPDATE call_sessions
        SET silentPushState = :state,
            terminalReason = COALESCE(:endReason, terminalReason),
            updatedAt = :now
        WHERE callId = :callId
        """,
    )
    suspend fun updateState(
        callId: String,
        state: String,
        endReason: String? = null,
        now: Long = System.currentTimeMillis(),
    )

    /**
     * The increment happens inside one SQL statement, so no separate read is needed; lastSignalAt
     * and updatedAt get the same now.
     */
    @Query(
        """
        UPDATE call_sessions
        SET signalsSeen = signalsSeen + 1,
            lastSignalAt = :now,
            updatedAt = :now
        WHERE callId = :callId
        """,
    )
    suspend fun markSignal(
        callId: String,
        now: Long = System.currentTimeMillis(),
    )

    /**
     * Overwritten on every call, so the column holds the latest start time, not the first.
     */
    @Query(
        """
        UPDATE call_sessions
        SET fgsStartedAt = :now,
            updatedAt = :now
        WHERE callId = :callId
        """,
    )
    suspend fun markFgsStarted(
        callId: String,
        now: Long = System.currentTimeMillis(),
    )

    @Query(
        """
        UPDATE call_sessions
        SET fullScreenIntentPostedAt = :now,
            updatedAt = :now
        WHERE callId = :callId
        """,
    )
    suspend fun markFullScreenIntentPosted(
        callId: String,
        now: Long = System.currentTimeMillis(),
    )

    /**
     * The state change defaults to ringing_visible and lands in the same statement as
     * notificationPostedAt.
     */
    @Query(
        """
        UPDATE call_sessions
        SET notificationPostedAt = :now,
            silentPushState = :state,
            updatedAt = :now
        WHERE callId = :callId
        """,
    )
    suspend fun markNotificationPosted(
        callId: String,
        state: String = "ringing_visible",
        now: Long = System.currentTimeMillis(),
    )

    @Query(
        """
        UPDATE call_sessions
        SET callActivityShownAt = :now,
            updatedAt = :now
        WHERE callId = :callId
        """,
    )
    suspend fun markCallActivityShown(
        callId: String,
        now: Long = System.currentTimeMillis(),
    )

    @Query(
        """
        UPDATE call_sessions
        SET lastPresentationOutcome = :outcome,
            updatedAt = :now
        WHERE callId = :callId
        """,
    )
    suspend fun markPresentationOutcome(
        callId: String,
        outcome: String,
        now: Long = System.currentTimeMillis(),
    )

    @Query(
        """
        UPDATE call_sessions
        SET telecomRegisteredAt = :now,
            updatedAt = :now
        WHERE callId = :callId
        """,
    )
    suspend fun markTelecomRegistered(
        callId: String,
        now: Long = System.currentTimeMillis(),
    )

    /**
     * presentationStartedAt is overwritten on every call, while telecomShowUiAt changes only when
     * a non-null value is passed.
     */
    @Query(
        """
        UPDATE call_sessions
        SET presentationStartedAt = :now,
            telecomShowUiAt = COALESCE(:telecomShowUiAt, telecomShowUiAt),
            updatedAt = :now
        WHERE callId = :callId
        """,
    )
    suspend fun markPresentationStarted(
        callId: String,
        telecomShowUiAt: Long? = null,
        now: Long = System.currentTimeMillis(),
    )

    /**
     * A non-null reason is stored both as notificationOnlyReason and as terminalReason; a null
     * reason clears notificationOnlyReason but leaves terminalReason as it was.
     */
    @Query(
        """
        UPDATE call_sessions
        SET notificationOnlyReason = :reason,
            terminalReason = COALESCE(:reason, terminalReason),
            updatedAt = :now
        WHERE callId = :callId
        """,
    )
    suspend fun markNotificationOnly(
        callId: String,
        reason: String? = null,
        now: Long = System.currentTimeMillis(),
    )

    /**
     * Same as updateState but also sets terminalAt; a second call moves terminalAt to the later
     * time.
     */
    @Query(
        """
        UPDATE call_sessions
        SET silentPushState = :state,
            terminalReason = COALESCE(:endReason, terminalReason),
            terminalAt = :now,
            updatedAt = :now
        WHERE callId = :callId
        """,
    )
    suspend fun markTerminal(
        callId: String,
        state: String,
        endReason: String? = null,
        now: Long = System.currentTimeMillis(),
    )

    @Query("DELETE FROM call_sessions")
    suspend fun deleteAll()
}
