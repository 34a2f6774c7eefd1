/*
 * Presents an incoming call by checking device state, deciding how the alert is shown, and
 * recording each decision. `present` first captures the screen, keyguard, Do Not Disturb,
 * notification permission, channel importance and full-screen eligibility. It then checks whether
 * the incoming notification is ready, and starts ringing when Telecom is registered or the
 * notification was posted. Finally it chooses between the notification's full-screen path and a
 * direct activity launch. `launchIncomingCallActivity` checks for a stale or outgoing call and for
 * an existing activity owner before it claims ownership and starts IncomingCallActivity. Most
 * steps write a wakeup-ledger event and update the call session row, so together they show which
 * path was taken.
 */
package com.miravo.xentrop.service.call

import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.data.entity.CallSessionEntity
import com.miravo.xentrop.service.reliability.WakeupLedger
import com.miravo.xentrop.ui.IncomingCallActivity
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * CallPresentationController — the single incoming-call alert presentation authority.
 *
 * Ringtone, heads-up notification, full-screen launch, fallback, and audit
 * events for an incoming call all go through this controller.
 */
class CallPresentationController(private val context: Context) {
    /**
     * Read from the application singleton when the controller is built. The database, call
     * manager, ledger and application scope used below all come from this one reference.
     */
    private val app = XentropApp.instance
    /**
     * Built from the same context. Its `snapshot()` taken at the start of `present` is passed back
     * as `preSnapshot` to `recordVerification`, on both the delayed full-screen branch and the
     * immediate branch.
     */
    private val verifier = NotificationPresentationVerifier(context)

    /**
     * The order of steps matters: device-state capture, session marking, notification check,
     * ringing, alert-state recording, then the launch or verification path. Later steps read
     * results that earlier steps produce, such as `notifResult` and `snapshot`.
     */
    suspend fun present(
        session: CallSessionEntity,
        avatarPath: String?,
        telecomRegistered: Boolean,
        telecomShowUi: Boolean
    ) {
        // Taken before the notification readiness check, so it shows device state at arrival. The
        // same snapshot feeds the ledger details below and, at the end,
        // `determineNotificationOnlyReason`.
        val snapshot = captureSnapshot(telecomRegistered, telecomShowUi)
        val snapshotDiag = verifier.snapshot()
        app.wakeupLedger.record(
            source = "call",
            category = "call_presentation",
            event = "presentation_started",
            status = "started",
            callId = session.callId,
            conversationId = session.conversationId,
            details = WakeupLedger.details(
                "telecomRegistered" to telecomRegistered,
                "telecomShowUi" to telecomShowUi,
                "screenInteractive" to snapshot.screenInteractive,
                "keyguardLocked" to snapshot.keyguardLocked,
                "dndState" to snapshot.dndState,
                "appNotificationsEnabled" to snapshot.appNotificationsEnabled,
                "callChannelImportance" to snapshot.callChannelImportance,
                "fullScreenEligible" to snapshot.fullScreenEligible,
                "hasAvatar" to (avatarPath != null)
            )
        )

        // A timestamp is written only when Telecom asked to show UI. Otherwise null is passed, so
        // the session row records no show-UI time.
        val presentationNow = if (telecomShowUi) System.currentTimeMillis() else null
        app.database.callSessionDao().markPresentationStarted(
            callId = session.callId,
            telecomShowUiAt = presentationNow
        )

        // The result is one of Posted, Blocked or Failed, the three cases
        // `recordNotificationResult` handles. Only Posted claims incoming-notification ownership
        // for this call.
        val notifResult = app.callManager.notificationManager.evaluateIncomingCallNotificationReadiness()
        if (notifResult is CallNotificationManager.CallNotificationPostResult.Posted) {
            app.callManager.claimIncomingNotification(session.callId, "presentation_verified_single_fgs_notification")
        }
        recordNotificationResult(session, notifResult)

        // Ringing needs at least one visible path. For example, with telecomRegistered false and a
        // Blocked notification, nothing rings, the state is not set to ringing_visible, and only
        // presentation_no_visible_path is logged.
        if (telecomRegistered || notifResult is CallNotificationManager.CallNotificationPostResult.Posted) {
            // A false result is logged as a suppressed duplicate start. The session state is still
            // moved to ringing_visible in both cases.
            val fgsResult = app.callManager.notificationManager.startRinging(session.callId)
            app.database.callSessionDao().updateState(
                session.callId,
                "ringing_visible"
            )
            app.wakeupLedger.record(
                source = "call",
                category = "ringtone",
                event = if (fgsResult) "incoming_alert_started" else "incoming_alert_duplicate_start_suppressed",
                status = if (fgsResult) "succeeded" else "skipped",
                reason = if (fgsResult) null else "ringtone_already_owned_for_call",
                callId = session.callId,
                conversationId = session.conversationId,
                details = WakeupLedger.details("telecomRegistered" to telecomRegistered)
            )
        } else {
            app.wakeupLedger.record(
                source = "call",
                category = "call_presentation",
                event = "presentation_no_visible_path",
                status = "blocked",
                reason = "no_visible_alert_path",
                callId = session.callId,
                conversationId = session.conversationId
            )
        }

        // True only for a Posted result whose fullScreenAllowed is set. The safe cast turns
        // Blocked or Failed into null, and `== true` maps null to false.
        val fullScreenAllowed = (notifResult as? CallNotificationManager.CallNotificationPostResult.Posted)?.fullScreenAllowed == true
        // There are three outcomes: full-screen posted, heads-up posted, or not posted. The last
        // records no alert state here; the screen-off block at the end may record blocked_policy
        // for it.
        if (fullScreenAllowed) {
            app.database.callSessionDao().markFullScreenIntentPosted(session.callId)
            recordAlertState(
                session,
                "alert_presented_full_screen",
                "presented_full_screen",
                "succeeded"
            )
        } else if (notifResult is CallNotificationManager.CallNotificationPostResult.Posted) {
            recordAlertState(
                session,
                "alert_presented_heads_up",
                "presented_heads_up",
                "succeeded"
            )
        }

        // Full-screen authority is the incoming notification's fullScreenIntent;
        // Telecom's showUi request only launches the activity directly when
        // full-screen is not allowed.
        if (telecomShowUi) {
            if (fullScreenAllowed) {
                // This is the same event name that `launchIncomingCallActivity` writes when an
                // owner already exists. The reason field
                // (fullscreen_notification_launch_authority) tells this case apart.
                app.wakeupLedger.record(
                    source = "call",
                    category = "telecom",
                    event = "telecom_show_ui_reused_existing_owner",
                    status = "skipped",
                    reason = "fullscreen_notification_launch_authority",
                    callId = session.callId,
                    conversationId = session.conversationId
                )
            } else {
                // Notification-only or fallback policy path: Telecom is the launch authority.
                launchIncomingCallActivity(session, "telecom_show_incoming_call_ui")
            }
        }

        // If we posted a full-screen PendingIntent, verify that the
        // fullScreenIntent path actually started IncomingCallActivity. If not,
        // repair exactly once after a short delay. We do not call
        // startActivity on the normal successful path.
        if (fullScreenAllowed) {
            // Launched in the application scope rather than the caller's coroutine. `present`
            // therefore returns without waiting for the delayed check.
            app.applicationScope.launch {
                // Gives the system 1500 ms to start the activity from the fullScreenIntent. After
                // that, callActivityShownAt in the session row shows whether it arrived.
                kotlinx.coroutines.delay(1500)
                val verifySession = app.database.callSessionDao().get(session.callId)
                val shownAt = verifySession?.callActivityShownAt
                if (shownAt == null) {
                    // A claimed owner that has not yet recorded callActivityShownAt is left alone.
                    // This prevents starting a second IncomingCallActivity for the same call.
                    if (app.callManager.isIncomingActivityOwner(session.callId)) {
                        app.wakeupLedger.record(
                            source = "call",
                            category = "call_presentation",
                            event = "fullscreen_repair_skipped_owner_exists",
                            status = "skipped",
                            reason = "incoming_activity_owner_exists",
                            callId = session.callId,
                            conversationId = session.conversationId
                        )
                    } else {
                        launchIncomingCallActivity(session, "full_screen_activity_not_started_repair")
                    }
                    // The extra 700 ms runs only when the activity was not seen. It gives a
                    // repaired launch time to record callActivityShownAt. Verification lands at
                    // about 1.5 s on the normal path and about 2.2 s otherwise.
                    kotlinx.coroutines.delay(700)
                }
                // Re-read after any repair, so callActivityReached reflects the repair attempt and
                // not the first check.
                val finalSession = app.database.callSessionDao().get(session.callId)
                verifier.recordVerification(
                    callId = session.callId,
                    conversationId = session.conversationId,
                    preSnapshot = snapshotDiag,
                    callActivityReached = finalSession?.callActivityShownAt != null,
                    fullScreenAttempted = true
                )
            }
        } else {
            // Without full-screen, verification is recorded at once with callActivityReached
            // false, even when the Telecom show-UI branch above launched the activity directly.
            verifier.recordVerification(
                callId = session.callId,
                conversationId = session.conversationId,
                preSnapshot = snapshotDiag,
                callActivityReached = false,
                fullScreenAttempted = false
            )
        }

        // If full-screen wasn't used while the screen is off and Telecom didn't
        // show UI, mark notification_only explicitly so the fallback UI state is clear.
        if (!fullScreenAllowed && !snapshot.screenInteractive && !telecomShowUi) {
            // The first matching rule decides the reason. Example: notifications enabled, a Posted
            // result with fullScreenAllowed false, a snapshot still saying fullScreenEligible, and
            // DND off gives notification_only_unknown.
            val reason = determineNotificationOnlyReason(snapshot, notifResult)
            app.database.callSessionDao().markNotificationOnly(session.callId, reason)
            recordAlertState(
                session,
                "alert_blocked_policy",
                "blocked_policy",
                "blocked",
                reason
            )
            app.wakeupLedger.record(
                source = "call",
                category = "call_presentation",
                event = "notification_only_fallback",
                status = "succeeded",
                reason = "notification_only_fallback",
                callId = session.callId,
                conversationId = session.conversationId,
                details = WakeupLedger.details("reason" to reason)
            )
        }
    }

    /**
     * The possible outcomes of a launch request. Only LAUNCHED means startActivity ran.
     * `recordLaunchOutcome` maps LAUNCHED to succeeded, FAILED to failed, and every other value to
     * skipped.
     */
    enum class UiLaunchResult {
        LAUNCHED,
        ALREADY_VISIBLE,
        REENTERED_SAME_CALL,
        SKIPPED_STALE_CALL,
        FAILED
    }

    /**
     * Checks run in order: first the stale-call check, then reuse of an existing owner, and only
     * then claim and start. It is called from `present` for Telecom show-UI and from the delayed
     * full-screen repair.
     */
    suspend fun launchIncomingCallActivity(session: CallSessionEntity, reasonCode: String): UiLaunchResult {
        val activeCall = app.callManager.currentCall.value
        // Skips when there is no current call, the current call has a different ID, or it is
        // outgoing. For example, a delayed repair for call A that runs after call B became current
        // ends here as SKIPPED_STALE_CALL.
        if (activeCall == null || activeCall.callId != session.callId || activeCall.isOutgoing) {
            app.wakeupLedger.record(
                source = "call",
                category = "call_presentation",
                event = "call_activity_launch_skipped",
                status = "skipped",
                reason = "stale_or_non_incoming_call",
                callId = session.callId,
                conversationId = session.conversationId,
                details = WakeupLedger.details(
                    "requestedReason" to reasonCode,
                    "activeCallId" to activeCall?.callId,
                    "activeIsOutgoing" to activeCall?.isOutgoing
                )
            )
            val result = UiLaunchResult.SKIPPED_STALE_CALL
            recordLaunchOutcome(session, result, reasonCode, "stale_or_non_incoming_call")
            return result
        }

        // UI/activity ownership is separate from notification ownership.
        // An existing owner is reused instead of launching another activity.
        if (app.callManager.isIncomingActivityOwner(session.callId)) {
            // No intent is sent on this branch. Visibility only decides between ALREADY_VISIBLE
            // and REENTERED_SAME_CALL.
            val result = if (app.callManager.isCallUiVisible(session.callId)) {
                UiLaunchResult.ALREADY_VISIBLE
            } else {
                UiLaunchResult.REENTERED_SAME_CALL
            }
            // Record which request was short-circuited because the owner exists.
            if (reasonCode == "telecom_show_incoming_call_ui") {
                app.wakeupLedger.record(
                    source = "call",
                    category = "telecom",
                    event = "telecom_show_ui_reused_existing_owner",
                    status = "skipped",
                    reason = reasonCode,
                    callId = session.callId,
                    conversationId = session.conversationId
                )
            }
            // This writes the same event and reason the repair coroutine writes when it finds an
            // owner before calling here.
            if (reasonCode == "full_screen_activity_not_started_repair") {
                app.wakeupLedger.record(
                    source = "call",
                    category = "call_presentation",
                    event = "fullscreen_repair_skipped_owner_exists",
                    status = "skipped",
                    reason = "incoming_activity_owner_exists",
                    callId = session.callId,
                    conversationId = session.conversationId
                )
            }
            // The outcome reason is the lowercased enum name, for example already_visible or
            // reentered_same_call.
            recordLaunchOutcome(session, result, reasonCode, result.name.lowercase(Locale.ROOT))
            return result
        }

        app.wakeupLedger.record(
            source = "call",
            category = "call_presentation",
            event = "call_activity_launch_requested",
            status = "started",
            reason = reasonCode,
            callId = session.callId,
            conversationId = session.conversationId
        )

        // Set only after startActivity returns. The cancellation handler uses it to tell whether
        // the claim is backed by a started activity.
        var activityStarted = false
        return try {
            // The claim is taken before switching threads. Every exit after this point either
            // keeps it because the activity started, or releases it in one of the catch blocks.
            app.callManager.claimIncomingCallActivity(session.callId, reasonCode)
            // startActivity runs on the main dispatcher, and the caller's coroutine suspends until
            // it returns.
            withContext(Dispatchers.Main) {
                val activityIntent = Intent(context, IncomingCallActivity::class.java).apply {
                    // NEW_TASK is required to start an activity from a non-activity context.
                    // CLEAR_TOP with SINGLE_TOP delivers the intent to an existing
                    // IncomingCallActivity at the top of the task instead of creating another one.
                    addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP
                    )
                    putExtra("call_id", session.callId)
                    putExtra("conversation_id", session.conversationId)
                    putExtra("is_video", session.isVideo)
                    // Hard-coded to false, because the stale-call check above already returned for
                    // outgoing calls.
                    putExtra("is_outgoing", false)
                    // Falls back to the literal Unknown when the session has no contact name.
                    putExtra("caller_name", session.contactName ?: "Unknown")
                }
                context.startActivity(activityIntent)
                activityStarted = true
            }
            app.wakeupLedger.record(
                source = "call",
                category = "call_presentation",
                event = "call_activity_launch_succeeded",
                status = "succeeded",
                reason = reasonCode,
                callId = session.callId,
                conversationId = session.conversationId
            )
            val result = UiLaunchResult.LAUNCHED
            recordLaunchOutcome(session, result, reasonCode, "launched")
            result
        } catch (e: CancellationException) {
            // A claim whose activity was never started is released, then cancellation goes on.
            if (!activityStarted) app.callManager.releaseIncomingCallActivity(session.callId, "activity_launch_cancelled")
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "Incoming call activity launch failed: ${e.message}")
            app.callManager.releaseIncomingCallActivity(session.callId, "activity_launch_failed")
            app.wakeupLedger.record(
                source = "call",
                category = "call_presentation",
                event = "call_activity_launch_failed",
                status = "failed",
                reason = "activity_launch_failed",
                callId = session.callId,
                conversationId = session.conversationId,
                details = WakeupLedger.details("requestedReason" to reasonCode, "error" to e.message)
            )
            val result = UiLaunchResult.FAILED
            recordLaunchOutcome(session, result, reasonCode, "activity_launch_failed")
            result
        }
    }

    /**
     * Writes one summary ledger event per launch request. requestedReason is the caller's reason,
     * such as telecom_show_incoming_call_ui, and reasonCode is the outcome-specific reason.
     */
    private suspend fun recordLaunchOutcome(
        session: CallSessionEntity,
        result: UiLaunchResult,
        requestedReason: String,
        reasonCode: String
    ) {
        // This when is exhaustive over the enum, so a new UiLaunchResult value must be added here
        // before the code compiles.
        val decision = when (result) {
            UiLaunchResult.LAUNCHED -> "incoming_activity_launch_launched"
            UiLaunchResult.ALREADY_VISIBLE -> "incoming_activity_launch_already_visible"
            UiLaunchResult.REENTERED_SAME_CALL -> "incoming_activity_launch_reentered_same_call"
            UiLaunchResult.SKIPPED_STALE_CALL -> "incoming_activity_launch_skipped_stale_call"
            UiLaunchResult.FAILED -> "incoming_activity_launch_failed"
        }
        val ledgerResult = when (result) {
            UiLaunchResult.LAUNCHED -> "succeeded"
            UiLaunchResult.FAILED -> "failed"
            else -> "skipped"
        }
        app.wakeupLedger.record(
            source = "call",
            category = "call_presentation",
            event = decision,
            status = ledgerResult,
            reason = reasonCode,
            callId = session.callId,
            conversationId = session.conversationId,
            details = WakeupLedger.details("requestedReason" to requestedReason)
        )
    }

    /**
     * Stops ringing for this call, dismisses the incoming notification and clears notification
     * ownership. It is not suspending, so the ledger write is handed to the application scope
     * through `recordAsync`.
     */
    fun stopAlert(callId: String, conversationId: String?, reasonCode: String) {
        app.callManager.notificationManager.stopRinging(callId)
        app.callManager.notificationManager.dismissIncoming()
        app.callManager.clearIncomingNotificationOwner(callId, reasonCode)
        app.wakeupLedger.recordAsync(
            app.applicationScope,
            source = "call",
            category = "ringtone",
            event = "incoming_alert_stopped",
            status = "succeeded",
            reason = reasonCode,
            callId = callId,
            conversationId = conversationId
        )
    }

    /**
     * Uses the no-argument stopRinging and a null callId to clear ownership for any call. Unlike
     * `stopAlert`, it writes no ledger event.
     */
    fun dismissAllAlerts() {
        app.callManager.notificationManager.stopRinging()
        app.callManager.notificationManager.dismissIncoming()
        app.callManager.clearIncomingNotificationOwner(callId = null, reasonCode = "dismiss_all_alerts")
    }

    /**
     * Delegates directly to the call notification manager with only the caller name.
     */
    fun showMissedCall(callerName: String) {
        app.callManager.notificationManager.showMissedCallNotification(callerName)
    }

    /**
     * Device and Telecom state captured at presentation start. The channel importances are null
     * when that notification channel does not exist.
     */
    data class PresentationSnapshot(
        val screenInteractive: Boolean,
        val keyguardLocked: Boolean,
        val dndState: String,
        val appNotificationsEnabled: Boolean,
        val callChannelImportance: Int?,
        val lifecycleChannelImportance: Int?,
        val fullScreenEligible: Boolean,
        val telecomRegistered: Boolean,
        val telecomShowUiReceived: Boolean
    )

    /**
     * Reads the power, keyguard and notification services on each call, so every presentation gets
     * fresh values.
     */
    private fun captureSnapshot(telecomRegistered: Boolean, telecomShowUi: Boolean): PresentationSnapshot {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        val notifManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val dndFilter = notifManager.currentInterruptionFilter
        /**
         * Maps the interruption filter to a label. determineNotificationOnlyReason compares
         * against dnd_off, so renaming that label changes its result.
         */
        val dndState = when (dndFilter) {
            NotificationManager.INTERRUPTION_FILTER_NONE -> "dnd_total_silence"
            NotificationManager.INTERRUPTION_FILTER_PRIORITY -> "dnd_priority_only"
            NotificationManager.INTERRUPTION_FILTER_ALARMS -> "dnd_alarms_only"
            NotificationManager.INTERRUPTION_FILTER_ALL -> "dnd_off"
            else -> "dnd_state_unknown"
        }
        /**
         * getNotificationChannel returns null for a channel that has not been created, which
         * leaves the importance null in the snapshot.
         */
        val callChannel = notifManager.getNotificationChannel("calls_v2")
        val lifecycleChannel = notifManager.getNotificationChannel("call_lifecycle_v2")
        /**
         * canUseFullScreenIntent is only available from API 34 (UPSIDE_DOWN_CAKE). Earlier
         * versions are treated as eligible.
         */
        val fullScreenAllowed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            notifManager.canUseFullScreenIntent()
        } else {
            true
        }
        return PresentationSnapshot(
            screenInteractive = powerManager.isInteractive,
            keyguardLocked = keyguardManager.isKeyguardLocked,
            dndState = dndState,
            appNotificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled(),
            callChannelImportance = callChannel?.importance,
            lifecycleChannelImportance = lifecycleChannel?.importance,
            fullScreenEligible = fullScreenAllowed,
            telecomRegistered = telecomRegistered,
            telecomShowUiReceived = telecomShowUi
        )
    }

    /**
     * Rules are checked in order and the first match wins. Disabled app notifications outrank a
     * Blocked or Failed result, which outrank full-screen ineligibility, which outranks DND.
     */
    private fun determineNotificationOnlyReason(
        snapshot: PresentationSnapshot,
        notifResult: CallNotificationManager.CallNotificationPostResult
    ): String {
        return when {
            !snapshot.appNotificationsEnabled -> "app_notifications_disabled"
            // The manager's reasonCode is appended as a suffix, for example notification_blocked_
            // followed by that code.
            notifResult is CallNotificationManager.CallNotificationPostResult.Blocked ->
                "notification_blocked_${notifResult.reasonCode}"
            notifResult is CallNotificationManager.CallNotificationPostResult.Failed ->
                "notification_failed_${notifResult.reasonCode}"
            !snapshot.fullScreenEligible -> "full_screen_intent_blocked"
            snapshot.dndState != "dnd_off" -> "notification_dnd_suppressed"
            else -> "notification_only_unknown"
        }
    }

    /**
     * Only Posted marks the session row. It writes two events, one for the post and one for
     * full-screen permission. Blocked and Failed only write ledger events.
     */
    private suspend fun recordNotificationResult(
        session: CallSessionEntity,
        result: CallNotificationManager.CallNotificationPostResult
    ) {
        when (result) {
            is CallNotificationManager.CallNotificationPostResult.Posted -> {
                app.database.callSessionDao().markNotificationPosted(session.callId)
                app.wakeupLedger.record(
                    source = "call",
                    category = "notification",
                    event = "incoming_call_notification_posted",
                    status = "succeeded",
                    callId = session.callId,
                    conversationId = session.conversationId,
                    details = WakeupLedger.details(
                        "fullScreenAllowed" to result.fullScreenAllowed,
                        "channelImportance" to result.channelImportance
                    )
                )
                app.wakeupLedger.record(
                    source = "call",
                    category = "full_screen_intent",
                    event = if (result.fullScreenAllowed) "full_screen_intent_allowed" else "full_screen_intent_blocked",
                    status = if (result.fullScreenAllowed) "succeeded" else "blocked",
                    reason = if (result.fullScreenAllowed) null else "blocked_full_screen_intent",
                    callId = session.callId,
                    conversationId = session.conversationId
                )
            }
            is CallNotificationManager.CallNotificationPostResult.Blocked -> {
                app.wakeupLedger.record(
                    source = "call",
                    category = "notification",
                    event = "incoming_call_notification_blocked",
                    status = "blocked",
                    reason = "notification_blocked",
                    callId = session.callId,
                    conversationId = session.conversationId,
                    details = WakeupLedger.details("blockedReason" to result.reasonCode)
                )
            }
            is CallNotificationManager.CallNotificationPostResult.Failed -> {
                // Failed reuses the blockedReason detail key for its reasonCode and adds the
                // message under error.
                app.wakeupLedger.record(
                    source = "call",
                    category = "notification",
                    event = "incoming_call_notification_failed",
                    status = "failed",
                    reason = "notification_failed",
                    callId = session.callId,
                    conversationId = session.conversationId,
                    details = WakeupLedger.details(
                        "blockedReason" to result.reasonCode,
                        "error" to result.message
                    )
                )
            }
        }
    }

    /**
     * Alert-state events carry the short state label in details. The event name and status come
     * from the caller.
     */
    private suspend fun recordAlertState(
        session: CallSessionEntity,
        event: String,
        state: String,
        result: String,
        reasonCode: String? = null
    ) {
        app.wakeupLedger.record(
            source = "call",
            category = "alert_state",
            event = event,
            status = result,
            reason = reasonCode,
            callId = session.callId,
            conversationId = session.conversationId,
            details = WakeupLedger.details("state" to state)
        )
    }

    companion object {
        /**
         * Log tag used by the warning written when an activity launch fails.
         */
        private const val TAG = "CallPresCtrl"
    }
}
