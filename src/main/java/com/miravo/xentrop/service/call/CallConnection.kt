/*
 * Self-managed Telecom connection for one call that turns system call callbacks into CallManager
 * calls. Most callbacks log and then launch their CallManager work, plus any wakeup-ledger entry,
 * on a private Default-dispatcher scope, so the callback returns without waiting. Reject,
 * disconnect and abort are terminal: a shared atomic flag lets only the first of them through, and
 * later ones are recorded as skipped. Audio-state changes are the exception and go to CallManager
 * directly on the calling thread.
 */
package com.miravo.xentrop.service.call

import android.telecom.CallAudioState
import android.telecom.Connection
import android.util.Log
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.service.reliability.WakeupLedger
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Telecom [Connection] for a single call — bridges system call events into [CallManager].
 */
class CallConnection(
    val callInfo: CallManager.CallInfo,
    private val callManager: CallManager,
) : Connection() {

    companion object {
        private const val TAG = "CallConnection"
    }

    /**
     * SupervisorJob keeps one failed launched coroutine from cancelling the others on this scope.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    /**
     * Flipped once by the first terminal callback that passes its checks. For example, onReject
     * followed by onDisconnect forwards only the reject.
     */
    private val terminalCallbackForwarded = AtomicBoolean(false)

    init {
        connectionCapabilities = (
            CAPABILITY_SUPPORT_HOLD or
            CAPABILITY_MUTE
        )
        // Marks the call as drawn by the app's own UI rather than the system dialer.
        connectionProperties = PROPERTY_SELF_MANAGED
        setAudioModeIsVoip(true)
        Log.d(TAG, "CallConnection created: callId=${callInfo.callId} outgoing=${callInfo.isOutgoing}")
    }

    override fun onShowIncomingCallUi() {
        Log.i(TAG, "onShowIncomingCallUi callId=${callInfo.callId}")
        XentropApp.getInstance().wakeupLedger.recordAsync(
            scope = scope,
            category = "call",
            source = "telecom",
            event = "telecom_show_incoming_call_ui",
            status = "succeeded",
            callId = callInfo.callId,
            conversationId = callInfo.conversationId,
        )
        // The ledger write and this notification are separate launches, so their relative order is
        // not fixed.
        scope.launch {
            callManager.onTelecomShowIncomingCallUi(callInfo.callId)
        }
    }

    override fun onAnswer(videoState: Int) {
        Log.i(TAG, "onAnswer videoState=$videoState callId=${callInfo.callId}")
        scope.launch { callManager.acceptCall(origin = "telecom_answer") }
    }

    override fun onReject() {
        Log.i(TAG, "onReject callId=${callInfo.callId}")
        forwardTerminalCallback("telecom_reject") {
            callManager.rejectCall()
        }
    }

    override fun onDisconnect() {
        Log.i(TAG, "onDisconnect callId=${callInfo.callId}")
        // This check runs before the once-only guard, so an ignored disconnect leaves the flag
        // unset and a later reject or abort can still be forwarded.
        if (callManager.shouldIgnoreTelecomTerminalCallback("telecom_disconnect_after_ui_hide")) return
        forwardTerminalCallback("telecom_disconnect") {
            callManager.hangup(reason = "telecom_callback")
        }
    }

    override fun onAbort() {
        Log.i(TAG, "onAbort callId=${callInfo.callId}")
        if (callManager.shouldIgnoreTelecomTerminalCallback("telecom_abort_after_ui_hide")) return
        forwardTerminalCallback("telecom_abort") {
            callManager.hangup(reason = "telecom_callback")
        }
    }

    override fun onHold() {
        // Xentrop does not support hold — ignore
        Log.d(TAG, "onHold — hold not supported, ignoring")
    }

    override fun onUnhold() {
        // Xentrop does not support hold — ignore
        Log.d(TAG, "onUnhold — hold not supported, ignoring")
    }

    override fun onCallAudioStateChanged(state: CallAudioState?) {
        Log.d(TAG, "onCallAudioStateChanged route=${state?.route}")
        if (state != null) {
            // Called synchronously, unlike the other callbacks; a null state is dropped after
            // logging.
            callManager.onTelecomAudioStateChanged(state)
        }
    }

    /**
     * reasonCode labels the callback in the ledger; block is the CallManager action and runs only
     * for the first terminal callback on this connection.
     */
    private fun forwardTerminalCallback(reasonCode: String, block: suspend () -> Unit) {
        // compareAndSet succeeds only for the caller that sees false, so two racing callbacks
        // cannot both pass.
        if (!terminalCallbackForwarded.compareAndSet(false, true)) {
            XentropApp.getInstance().wakeupLedger.recordAsync(
                scope = scope,
                category = "call",
                source = "telecom",
                event = "telecom_terminal_callback_ignored",
                status = "skipped",
                reason = "duplicate_terminal_callback",
                callId = callInfo.callId,
                conversationId = callInfo.conversationId,
                details = WakeupLedger.details("callback" to reasonCode),
            )
            return
        }
        XentropApp.getInstance().wakeupLedger.recordAsync(
            scope = scope,
            category = "call",
            source = "telecom",
            event = "telecom_terminal_callback_forwarded",
            status = "started",
            reason = reasonCode,
            callId = callInfo.callId,
            conversationId = callInfo.conversationId,
        )
        // Runs as its own coroutine, independent of the ledger write launched just above.
        scope.launch { block() }
    }
}
