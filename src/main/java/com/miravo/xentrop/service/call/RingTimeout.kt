/*
 * Ends a call that is still ringing 45 seconds after this suspend function starts. An incoming
 * call is recorded as missed, its alert is stopped, a missed-call notice is shown and the call is
 * ended. An outgoing call is recorded the same way, a hangup is sent to the peer and the call is
 * ended.
 */
package com.miravo.xentrop.service.call

import android.telecom.DisconnectCause
import kotlinx.coroutines.delay
import org.json.JSONObject

internal suspend fun runRingTimeout(manager: CallManager) {
            delay(45_000)
            val current = manager._currentCall.value ?: return
            // Any other state means the call was answered or already ended, so nothing is done.
            if (manager._callState.value == CallManager.CallState.OUTGOING_RINGING ||
                manager._callState.value == CallManager.CallState.INCOMING_RINGING
            ) {
                if (current.isOutgoing) {
                    manager.telecomDisconnectReason = DisconnectCause.CANCELED
                } else {
                    manager.telecomDisconnectReason = DisconnectCause.MISSED
                    manager.app.database.callSessionDao().markTerminal(current.callId, "missed_expired", "ring_timeout")
                    manager.presentationController.stopAlert(current.callId, current.conversationId, "ring_timeout")
                    manager.presentationController.showMissedCall(current.contactName ?: "Unknown")
                    manager.app.wakeupLedger.record(source = "call", category = "notification", event = "call_missed_expired", status = "expired", reason = "ring_timeout", callId = current.callId, conversationId = current.conversationId)
                    manager.endCall()
                    // Returning here skips the hangup signal that only outgoing calls send.
                    return
                }
                manager.app.database.callSessionDao().markTerminal(current.callId, "missed_expired", "ring_timeout")
                manager.signaling.sendCritical(JSONObject().apply { put("type", "call_hangup"); put("call_id", current.callId) })
                manager.endCall()
            }
        }
