package com.miravo.xentrop.service.call

import android.util.Log

import com.miravo.xentrop.service.messaging.deleteConsumedRelayBlob

suspend fun CallManager.finishEndingCall(
    endingCall: CallManager.CallInfo?,
    endingDuration: Long,
    callEndedAtEpochMs: Long,
    reason: Int
) {
    // The finally resets isEndingCall on every exit, even when disposal or saving history throws.
    try {
        webRtcEngine.disposePeerConnection()

        // A null call skips history and session updates but still drains blobs and syncs.
        if (endingCall != null) {
            val durationValue = endingDuration
            // Any positive duration counts as connected: 0 s is saved as unconnected, 12 s as
            // connected.
            callHistory.saveCall(
                callId = endingCall.callId,
                contactId = endingCall.contactId,
                conversationId = endingCall.conversationId,
                contactName = endingCall.contactName ?: "Unknown",
                isVideo = endingCall.isVideo,
                isOutgoing = endingCall.isOutgoing,
                duration = durationValue,
                wasAnswered = durationValue > 0L,
                endedAtEpochMs = callEndedAtEpochMs
            )

            app.database.callSessionDao().markTerminal(
                callId = endingCall.callId,
                state = "cleanup_complete",
                endReason = disconnectReasonCode(reason)
            )
        }

        // Blob cleanup and sync are best effort; failures here are ignored
        try {
            var drainedBlobDeletes = 0
            // Polls until the queue is empty; each delete's failure is swallowed so the rest still
            // run.
            while (true) {
                val pending = app.deferredBlobDeletes.poll() ?: break
                drainedBlobDeletes++
                try {
                    deleteConsumedRelayBlob(app, pending.first, pending.second)
                } catch (e: Exception) {}
            }
            if (drainedBlobDeletes > 0) {
                Log.w("CallManager", "Drained $drainedBlobDeletes deferred blob deletes")
            }

            app.messagingService.syncAll()
        } catch (e: Exception) {}
    } finally {
        isEndingCall.set(false)
    }
}
