package com.miravo.xentrop.service.call

import android.telecom.DisconnectCause
import com.miravo.xentrop.data.entity.CallSessionEntity
import org.json.JSONObject

/**
 * Ends a call that cannot be set up or recovered: the session is marked failed, the peer is told
 * with a hangup (best effort, the call may never have reached it) and the call ends with an error
 * cause.
 */
internal suspend fun CallManager.terminateUnrecoverableCall(call: CallManager.CallInfo, reasonCode: String) {
    if (_currentCall.value?.callId != call.callId) return
    runCatching {
        app.database.callSessionDao().markTerminal(call.callId, CallSessionEntity.STATE_FAILED, reasonCode)
    }
    runCatching {
        signaling.sendCritical(
            JSONObject().apply {
                put("type", CallSignaling.SIGNAL_HANGUP)
                put("call_id", call.callId)
            }
        )
    }
    recordCallEvent("call_terminated_unrecoverable", "failed", call, reasonCode = reasonCode)
    telecomDisconnectReason = DisconnectCause.ERROR
    endCall()
}
