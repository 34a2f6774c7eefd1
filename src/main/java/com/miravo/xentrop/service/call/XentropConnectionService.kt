/*
 * Bridges Android Telecom and the app's call manager. When Telecom asks for an incoming or
 * outgoing connection, the service wraps the call manager's current call in a CallConnection,
 * marks it ringing or dialing, and stores it in the shared static activeConnection. Later,
 * notifyActive and notifyDisconnected are called from outside the service and move that same
 * stored connection to active or disconnected; disconnecting also destroys and clears it. Each
 * create path first disposes any leftover connection, and Telecom's failure callbacks are
 * forwarded to the call manager by call id. Outcomes are logged and most are also recorded in the
 * wakeup ledger, whose errors are swallowed.
 */
package com.miravo.xentrop.service.call

import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.DisconnectCause
import android.telecom.PhoneAccountHandle
import android.util.Log

import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.service.reliability.WakeupLedger

/**
 * Telecom integration point for Xentrop calls.
 *
 * Each call gets a [CallConnection] bound to the current [CallManager] call, and telecom
 * lifecycle events are recorded in the [WakeupLedger].
 */
class XentropConnectionService : ConnectionService() {
    override fun onCreateIncomingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?
    ): Connection {
        // A stale CallConnection left over from a prior call must not block this new call.
        // Dispose it before creating the new one.
        disposeStaleConnection("incoming replace")
        val app = XentropApp.instance
        val callInfo = app.callManager.currentCall.value
        // Telecom can ask for a connection while the call manager holds no call. In that case the
        // request extras supply only a call id for the ledger record, which is null if the extra
        // is absent, and Telecom receives a failed connection with cause ERROR.
        if (callInfo == null) {
            Log.w(TAG, "onCreateIncomingConnection: no current call — rejecting")
            val callId = request?.extras?.getString("call_id")
            recordTelecomEvent(
                event = "telecom_incoming_create_failed",
                result = "failed",
                reasonCode = "connection_service_not_bound",
                callId = callId,
                detailsJson = WakeupLedger.details("reason" to "no_current_call")
            )
            return Connection.createFailedConnection(DisconnectCause(DisconnectCause.ERROR))
        }

        // The connection is bound to the currentCall snapshot read above, so later changes to
        // currentCall do not reach this connection's call info.
        val connection = CallConnection(callInfo, app.callManager)
        connection.setRinging()
        // Publishing the connection here lets notifyActive and notifyDisconnected reach it; the
        // next create call disposes it before replacing it.
        activeConnection = connection
        recordTelecomEvent(
            event = "telecom_incoming_connection_created",
            result = "succeeded",
            callId = callInfo.callId,
            conversationId = callInfo.conversationId
        )
        Log.i(TAG, "onCreateIncomingConnection: callId=${callInfo.callId}")
        return connection
    }

    override fun onCreateOutgoingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?
    ): Connection {
        // Same disposal as the incoming path, so the previous call's connection is disconnected
        // and destroyed before the field is overwritten.
        disposeStaleConnection("outgoing replace")
        val app = XentropApp.instance
        val callInfo = app.callManager.currentCall.value
        if (callInfo == null) {
            Log.w(TAG, "onCreateOutgoingConnection: no current call — rejecting")
            val callId = request?.extras?.getString("call_id")
            recordTelecomEvent(
                event = "telecom_outgoing_create_failed",
                result = "failed",
                reasonCode = "connection_service_not_bound",
                callId = callId,
                detailsJson = WakeupLedger.details("reason" to "no_current_call")
            )
            return Connection.createFailedConnection(DisconnectCause(DisconnectCause.ERROR))
        }

        val connection = CallConnection(callInfo, app.callManager)
        // Outgoing calls start in the dialing state, while incoming calls start ringing;
        // notifyActive later moves either one to active.
        connection.setDialing()
        activeConnection = connection
        recordTelecomEvent(
            event = "telecom_outgoing_connection_created",
            result = "succeeded",
            callId = callInfo.callId,
            conversationId = callInfo.conversationId
        )
        Log.i(TAG, "onCreateOutgoingConnection: callId=${callInfo.callId}")
        return connection
    }

    override fun onCreateIncomingConnectionFailed(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?
    ) {
        val callId = request?.extras?.getString("call_id")
        Log.w(TAG, "onCreateIncomingConnectionFailed — Telecom rejected call $callId")
        recordTelecomEvent(
            event = "telecom_incoming_create_failed",
            result = "failed",
            reasonCode = "telecom_rejected_incoming",
            callId = callId
        )
        // The call manager is told about an incoming failure only when the request carried a call
        // id.
        if (callId != null) {
            XentropApp.instance.callManager.onTelecomIncomingConnectionFailed(callId)
        }
    }

    override fun onCreateOutgoingConnectionFailed(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?
    ) {
        Log.w(TAG, "onCreateOutgoingConnectionFailed — Telecom rejected the call")
        val callId = request?.extras?.getString("call_id")
        recordTelecomEvent(
            event = "telecom_outgoing_create_failed",
            result = "failed",
            reasonCode = "outgoing_rejected_by_telecom",
            callId = callId
        )
        // The possibly null id is passed through unchanged, unlike the incoming path, which skips
        // the call manager when the id is missing.
        XentropApp.instance.callManager.onTelecomOutgoingConnectionFailed(callId)
    }

    companion object {
        private const val TAG = "XentropConnSvc"

        /**
         * Volatile so that a connection stored by a Telecom callback is visible to notify calls
         * made on other threads; the internal setter keeps writes inside the module.
         */
        @Volatile
        var activeConnection: CallConnection? = null
            internal set

        /**
         * With no stored connection, nothing changes on the Telecom side and only a failure is
         * recorded.
         */
        fun notifyActive() {
            val conn = activeConnection
            if (conn != null) {
                conn.setActive()
                recordTelecomEvent(
                    event = "telecom_connection_active",
                    result = "succeeded",
                    callId = conn.callInfo.callId,
                    conversationId = conn.callInfo.conversationId
                )
                Log.i(TAG, "notifyActive: callId=${conn.callInfo.callId}")
            } else {
                recordTelecomEvent(
                    event = "telecom_connection_active_failed",
                    result = "failed",
                    reasonCode = "connection_service_not_bound"
                )
                Log.w(TAG, "notifyActive: no active connection")
            }
        }

        /**
         * reason goes straight into DisconnectCause and also forms the ledger reason code; for
         * example, a reason of 2 is recorded as disconnect_cause_2.
         */
        fun notifyDisconnected(reason: Int) {
            // Read once into a local so the whole method works on one instance, even if another
            // thread replaces the field meanwhile.
            val conn = activeConnection
            if (conn != null) {
                conn.setDisconnected(DisconnectCause(reason))
                conn.destroy()
                // Because the field is cleared here, a repeated call finds null and only logs at
                // debug level, without a ledger record.
                activeConnection = null
                recordTelecomEvent(
                    event = "telecom_connection_disconnected",
                    result = "succeeded",
                    reasonCode = "disconnect_cause_$reason",
                    callId = conn.callInfo.callId,
                    conversationId = conn.callInfo.conversationId
                )
                Log.i(TAG, "notifyDisconnected: reason=$reason callId=${conn.callInfo.callId}")
            } else {
                Log.d(TAG, "notifyDisconnected: no active connection (already cleaned up)")
            }
        }

        /**
         * Clear a leaked or stale [activeConnection] before accepting a new Telecom
         * call. Uses [DisconnectCause.ERROR], [Connection.setDisconnected], and [Connection.destroy]
         * defensively so a leftover connection does not block a new one.
         *
         * Any exception is logged; [activeConnection] is always cleared in a
         * finally block to avoid a poisoned static reference.
         */
        internal fun disposeStaleConnection(debugReason: String) {
            // With nothing stored there is nothing to dispose, and no ledger entry is written.
            val stale = activeConnection ?: return
            // The record is written before disposal is attempted, so it says succeeded even if
            // setDisconnected or destroy throws below.
            recordTelecomEvent(
                event = "telecom_connection_stale_disposed",
                result = "succeeded",
                reasonCode = "active_connection_stale",
                callId = stale.callInfo.callId,
                conversationId = stale.callInfo.conversationId,
                detailsJson = WakeupLedger.details("reason" to debugReason)
            )
            try {
                try {
                    stale.setDisconnected(DisconnectCause(DisconnectCause.ERROR))
                    stale.destroy()
                    Log.w(TAG, "disposeStaleConnection ($debugReason): cleared leaked connection callId=${stale.callInfo.callId}")
                } catch (e: Exception) {
                    // Still allow a new call to be constructed.
                    Log.w(TAG, "disposeStaleConnection: ${e.message}")
                }
            } finally {
                // The identity check clears the field only if it still holds this stale instance,
                // so a connection stored meanwhile by another thread is kept.
                if (activeConnection === stale) {
                    activeConnection = null
                }
            }
        }

        private fun recordTelecomEvent(
            event: String,
            result: String,
            reasonCode: String? = null,
            callId: String? = null,
            conversationId: String? = null,
            detailsJson: String? = null
        ) {
            // runCatching discards any exception thrown while getting the app or queuing the
            // record, so ledger problems never propagate into a Telecom callback.
            runCatching {
                val app = XentropApp.instance
                app.wakeupLedger.recordAsync(
                    scope = app.applicationScope,
                    category = "call",
                    source = "telecom",
                    event = event,
                    status = result,
                    reason = reasonCode,
                    callId = callId,
                    conversationId = conversationId,
                    details = detailsJson
                )
            }
        }
    }
}
