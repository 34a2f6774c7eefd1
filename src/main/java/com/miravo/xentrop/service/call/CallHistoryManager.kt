/*
 * Turns the outcome of a finished call into stored history. saveCall derives a status code from
 * direction, answer state and duration, then builds a call record, a chat message whose content is
 * a small JSON object, and a preview line. If the call id is already stored, nothing is written.
 * Otherwise the call row, the message row and the conversation's last-message fields are written
 * together, all stamped with the caller's end time.
 */
package com.miravo.xentrop.service.call

import android.util.Log
import androidx.room.withTransaction
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.data.XentropDatabase
import com.miravo.xentrop.data.entity.CallEntity
import com.miravo.xentrop.data.entity.MessageEntity
import kotlinx.coroutines.CancellationException
import org.json.JSONObject

/**
 * Manages call history persistence.
 */
class CallHistoryManager {

    companion object {
        private const val TAG = "CallHistoryMgr"
    }

    /**
     * Looked up from the application instance on each access rather than stored in the manager.
     */
    private val database: XentropDatabase
        get() = XentropApp.instance.database

    /**
     * Save a call record to the database + chat log entry.
     *
     * Status codes: 0 = missed, 1 = completed, 2 = rejected, 3 = no answer.
     * [endedAtEpochMs] = call end time, used as the record and message timestamp.
     */
    suspend fun saveCall(
        callId: String,
        contactId: String,
        conversationId: String,
        contactName: String,
        isVideo: Boolean,
        isOutgoing: Boolean,
        duration: Long,
        wasAnswered: Boolean,
        endedAtEpochMs: Long
    ) {
        // Cancellation is passed on; any other exception is logged and swallowed, so the caller's
        // teardown (endCall) still runs to the end.
        try {
            // The first matching branch wins. An answered call with duration 30 is completed, an
            // unanswered incoming call is missed and an unanswered outgoing call is no answer. An
            // answered call with duration 0 falls through to completed.
            val status = when {
                wasAnswered && duration > 0L -> CallEntity.STATUS_COMPLETED
                !isOutgoing && !wasAnswered -> CallEntity.STATUS_MISSED
                isOutgoing && !wasAnswered -> CallEntity.STATUS_NO_ANSWER
                else -> CallEntity.STATUS_COMPLETED
            }

            val entity = CallEntity(
                id = callId,
                contactId = contactId,
                conversationId = conversationId,
                contactName = contactName,
                type = if (isVideo) CallEntity.TYPE_VIDEO else CallEntity.TYPE_VOICE,
                direction = if (isOutgoing) CallEntity.DIRECTION_OUTGOING else CallEntity.DIRECTION_INCOMING,
                status = status,
                duration = duration,
                timestamp = endedAtEpochMs
            )

            val statusText = when (status) {
                CallEntity.STATUS_MISSED -> "missed"
                CallEntity.STATUS_REJECTED -> "rejected"
                CallEntity.STATUS_NO_ANSWER -> "no_answer"
                else -> "completed"
            }
            val directionStr = if (isOutgoing) "outgoing" else "incoming"

            // Becomes the message content as a JSON string. Its status uses the word form from
            // statusText, not the numeric code.
            val callInfo = JSONObject().apply {
                put("call_type", if (isVideo) "video" else "voice")
                put("direction", directionStr)
                put("status", statusText)
                put("duration", duration)
            }
            // The id is the call id with a call_ prefix, the same value passed to
            // updateLastMessage below, so the conversation points at this message. senderId is
            // null for outgoing calls and the contact for incoming ones.
            val message = MessageEntity(
                id = "call_$callId",
                conversationId = conversationId,
                senderId = if (isOutgoing) null else contactId,
                content = callInfo.toString(),
                contentType = MessageEntity.TYPE_CALL,
                status = MessageEntity.STATUS_SENT,
                timestamp = endedAtEpochMs
            )
            val preview = callLogPreviewLine(isVideo, status)
            
            // Skip calls that are already persisted
            if (database.callDao().getCallById(callId) != null) {
                // A call id already in the call table makes the method return before any write, so
                // the message and conversation stay unchanged.
                Log.i(TAG, "Call $callId already persisted — skipping duplicate save")
                return
            }
            
            // Grouping the three writes means a failure in any of them leaves none applied. The
            // exception then reaches the catch below and is logged.
            database.withTransaction {
                // Insert call record
                database.callDao().insert(entity)

                // Insert call message
                database.messageDao().insert(message)

                // Update conversation last message
                database.conversationDao().updateLastMessage(
                    conversationId,
                    "call_$callId",
                    preview,
                    endedAtEpochMs
                )
            }
            
            Log.i(TAG, "Call record saved: $callId ($status, ${duration}s) + chat log")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save call record: ${e.message}")
        }
    }

    /**
     * Only missed and completed calls vary between video and voice wording.
     */
    private fun callLogPreviewLine(isVideo: Boolean, status: Int): String =
        when (status) {
            CallEntity.STATUS_MISSED -> if (isVideo) "Missed video call" else "Missed call"
            CallEntity.STATUS_REJECTED -> "Declined"
            CallEntity.STATUS_NO_ANSWER -> "No answer"
            else -> if (isVideo) "Video call" else "Voice call"
        }
}
