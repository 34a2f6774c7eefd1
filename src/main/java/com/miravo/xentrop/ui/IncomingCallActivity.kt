/*
 * Shows the call that CallManager currently reports as full screen, including over the lock
 * screen. onCreate sets the lock-screen window flags and then binds the intent with bindIntent.
 * bindIntent checks the intent's call id against CallManager.currentCall and copies the call
 * details into Compose state, which the reused CallScreen reads; a missing or mismatched id
 * finishes the activity instead. The activity claims the call with CallManager when it binds and
 * resumes, releases the claim on destroy, and reports whether the call UI is shown or hidden. A
 * callState collector closes the screen once the call goes idle or ended and is no longer current.
 */
package com.miravo.xentrop.ui

import android.app.KeyguardManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.service.call.CallManager
import com.miravo.xentrop.ui.screens.call.CallScreen
import com.miravo.xentrop.ui.theme.XentropTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Standalone full-screen incoming call activity, shown even on the lockscreen.
 *
 * The existing CallScreen composable is reused inside setContent {}.
 */
class IncomingCallActivity : ComponentActivity() {

    /**
     * Intent extra keys. Only call_id is required; the other values fall back to CallManager's
     * current call info when absent.
     */
    companion object {
        private const val TAG = "IncomingCallAct"
        const val EXTRA_CALL_ID = "call_id"
        const val EXTRA_CONVERSATION_ID = "conversation_id"
        const val EXTRA_IS_VIDEO = "is_video"
        const val EXTRA_IS_OUTGOING = "is_outgoing"
        const val EXTRA_CALLER_NAME = "caller_name"
        const val EXTRA_PENDING_ACCEPT = "pending_accept"
    }

    /**
     * These fields are Compose state, so CallScreen recomposes when onNewIntent rebinds them.
     * Their private setters leave bindIntent as the only writer.
     */
    var activeCallId: String? by mutableStateOf(null)
        private set
    var conversationId by mutableStateOf("")
        private set
    var isVideo by mutableStateOf(false)
        private set
    var isOutgoing by mutableStateOf(false)
        private set
    var callerName by mutableStateOf("Unknown")
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The flags are applied before any content is set, so the window can appear over the
        // keyguard from its first frame.
        applyLockScreenFlags()

        // On failure bindIntent has already called finish(), so returning here skips the ledger
        // entry, setContent and the call-end observer.
        if (!bindIntent(intent, "on_create")) return

        val app = XentropApp.instance
        app.wakeupLedger.recordAsync(
            scope = lifecycleScope,
            category = "call",
            source = "call_presentation",
            event = "call_activity_shown",
            status = "succeeded",
            callId = activeCallId,
            conversationId = conversationId
        )
        // Runs in the activity's lifecycleScope; runCatching keeps a database failure from
        // crashing the call screen, and a null id simply skips the update.
        lifecycleScope.launch {
            runCatching {
                val id = activeCallId ?: return@runCatching
                app.database.callSessionDao().markCallActivityShown(id)
            }
        }

        setContent {
            XentropTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // The empty-string callId only occurs if activeCallId is null, which a
                    // successful bindIntent rules out. onCallEnded finishes the activity, while
                    // onDismissCall only moves the task to the back and keeps it alive.
                    CallScreen(
                        conversationId = conversationId,
                        callId = activeCallId ?: "",
                        isVideoCall = isVideo,
                        isOutgoing = isOutgoing,
                        callerName = callerName,
                        onCallEnded = { finish() },
                        onDismissCall = { moveTaskToBack(true) },
                        onUnlockForCall = { requestKeyguardDismissForAnswer() }
                    )
                }
            }
        }

        // Started after binding, so observeCallEnd compares against the bound activeCallId.
        observeCallEnd()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // If the new intent names a call that is not current, bindIntent finishes this
        // already-visible activity.
        setIntent(intent)
        bindIntent(intent, "on_new_intent")
    }

    override fun onResume() {
        super.onResume()
        // The call is re-claimed on every resume, but noteCallUiShown is reported even when no id
        // is bound.
        activeCallId?.let { id ->
            XentropApp.instance.callManager.claimIncomingCallActivity(
                callId = id,
                reason = "incoming_call_activity_on_resume"
            )
        }
        XentropApp.instance.callManager.noteCallUiShown("incoming_call_activity_on_resume")
    }

    override fun onStop() {
        val app = XentropApp.instance
        // Reports hidden only when the activity leaves the foreground without finishing while a
        // call still exists, for example after onDismissCall moves the task back.
        if (!isFinishing && app.callManager.currentCall.value != null) {
            app.callManager.noteCallUiHidden("incoming_call_activity_on_stop")
        }
        super.onStop()
    }

    override fun onDestroy() {
        // Releases the claim for the most recently bound call id.
        activeCallId?.let { id ->
            XentropApp.instance.callManager.releaseIncomingCallActivity(
                callId = id,
                reason = "incoming_call_activity_on_destroy"
            )
        }
        super.onDestroy()
    }

    /**
     * Returns true only when the intent carries a call id equal to CallManager's current call id.
     * Example: an intent with call_id "a" while the current call is "b" records a stale-launch
     * ledger entry, finishes the activity and returns false.
     */
    private fun bindIntent(intent: Intent?, reasonCode: String): Boolean {
        val incomingCallId = intent?.getStringExtra(EXTRA_CALL_ID)
        // Read before activeCallId is overwritten, so a repeated intent for the same call can be
        // detected.
        val previousCallId = activeCallId
        if (intent == null || incomingCallId == null) {
            Log.w(TAG, "No callId in intent — finishing")
            finish()
            return false
        }

        val app = XentropApp.instance
        val info = app.callManager.currentCall.value
        if (info == null || info.callId != incomingCallId) {
            Log.w(TAG, "Call $incomingCallId not active — finishing (current=${info?.callId})")
            app.wakeupLedger.recordAsync(
                scope = lifecycleScope,
                category = "call",
                source = "call_presentation",
                event = "call_activity_launch_stale",
                status = "skipped",
                reason = "call_activity_launch_failed",
                callId = incomingCallId
            )
            finish()
            return false
        }

        activeCallId = incomingCallId
        // Intent extras take priority, the current call info is the fallback, and callerName ends
        // at "Unknown" if both are null.
        conversationId = intent.getStringExtra(EXTRA_CONVERSATION_ID) ?: info.conversationId
        isVideo = intent.getBooleanExtra(EXTRA_IS_VIDEO, info.isVideo)
        isOutgoing = intent.getBooleanExtra(EXTRA_IS_OUTGOING, info.isOutgoing)
        callerName = intent.getStringExtra(EXTRA_CALLER_NAME) ?: info.contactName ?: "Unknown"

        app.callManager.claimIncomingCallActivity(
            callId = incomingCallId,
            reason = reasonCode
        )
        // The claim above happens on every bind; this ledger entry is added only when onNewIntent
        // delivers the same call id again.
        if (previousCallId == incomingCallId && reasonCode == "on_new_intent") {
            app.wakeupLedger.recordAsync(
                scope = lifecycleScope,
                category = "call",
                source = "call_presentation",
                event = "incoming_activity_launch_reentered_same_call",
                status = "skipped",
                reason = reasonCode,
                callId = incomingCallId,
                conversationId = conversationId
            )
        }

        // When pending_accept is set, CallManager is told to auto-accept and the keyguard
        // dismissal is requested right away.
        if (intent.getBooleanExtra(EXTRA_PENDING_ACCEPT, false)) {
            Log.i(TAG, "pending_accept — setting pendingAutoAccept + keyguard dismiss")
            app.callManager.setPendingAutoAccept(true)
            requestKeyguardDismissForAnswer()
        }
        return true
    }

    /**
     * API 27 and later call KeyguardManager.requestDismissKeyguard; older versions add the
     * deprecated FLAG_DISMISS_KEYGUARD to the window.
     */
    fun requestKeyguardDismissForAnswer() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            getSystemService(KeyguardManager::class.java)?.requestDismissKeyguard(this, null)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
        }
    }

    private fun applyLockScreenFlags() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        // Applied on every API level, so the screen stays on while this window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun observeCallEnd() {
        val app = XentropApp.instance
        lifecycleScope.launch {
            // Collection runs only while the activity is at least STARTED and restarts each time
            // it returns to that state.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                app.callManager.callState.collect { state ->
                    if (state == CallManager.CallState.IDLE ||
                        state == CallManager.CallState.ENDED
                    ) {
                        // Only finish if our call is actually over (currentCall cleared or different)
                        val info = app.callManager.currentCall.value
                        // Example: when call "a" ends and currentCall becomes null or switches to
                        // "b", the activity finishes. If currentCall is still "a", it stays open.
                        if (info == null || info.callId != activeCallId) {
                            if (state == CallManager.CallState.ENDED) {
                                // For ENDED, the screen stays up for 1500 ms before finishing,
                                // while IDLE finishes immediately. Collection is suspended during
                                // the delay.
                                delay(1500)
                            }
                            // The check skips finish() if the activity is already finishing, for
                            // example through onCallEnded.
                            if (!isFinishing) finish()
                        }
                    }
                }
            }
        }
    }
}
