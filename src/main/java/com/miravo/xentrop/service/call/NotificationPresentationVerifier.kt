/*
 * Reads the device's notification, do-not-disturb, screen and lock state into a snapshot, turns
 * that snapshot into a list of suppression reason codes, and records the result for one call.
 * recordVerification ties the steps together. It takes the snapshot passed as preSnapshot, runs
 * evaluate with the call-activity and full-screen flags, and writes ledger entries through
 * XentropApp.instance. It then stores a presentation outcome on the call session. toDetailsJson
 * serializes the same snapshot into the details of every ledger entry.
 */
package com.miravo.xentrop.service.call

import android.app.KeyguardManager
import android.content.Context
import android.os.PowerManager
import androidx.core.app.NotificationManagerCompat
import com.miravo.xentrop.service.reliability.WakeupLedger

/**
 * Verifies and records incoming call notification presentation state.
 *
 * Detects suppression conditions: lock-screen, DND, fullscreen blocked,
 * channel importance, and notifications disabled.
 */
class NotificationPresentationVerifier(private val context: Context) {

    companion object {
        private const val TAG = "NotifPresVerify"
    }

    /**
     * Importances are NotificationManager importance constants. The channel fields and
     * lockScreenVisibility are null when the named channel does not exist.
     */
    data class PrePostSnapshot(
        val appNotificationsEnabled: Boolean,
        val appImportance: Int,
        val callChannelImportance: Int?,
        val lifecycleChannelImportance: Int?,
        val fullScreenEligible: Boolean,
        val dndState: String,
        val screenInteractive: Boolean,
        val keyguardLocked: Boolean,
        val lockScreenVisibility: Int?,
    )

    fun snapshot(): PrePostSnapshot {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val km = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        return PrePostSnapshot(
            appNotificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled(),
            appImportance = nm.importance,
            callChannelImportance = nm.getNotificationChannel("calls_v2")?.importance,
            lifecycleChannelImportance = nm.getNotificationChannel("call_lifecycle_v2")?.importance,
            fullScreenEligible = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) nm.canUseFullScreenIntent() else true,
            dndState = when (nm.currentInterruptionFilter) {
                android.app.NotificationManager.INTERRUPTION_FILTER_ALL -> "dnd_off"
                android.app.NotificationManager.INTERRUPTION_FILTER_PRIORITY -> "dnd_priority_only"
                android.app.NotificationManager.INTERRUPTION_FILTER_ALARMS -> "dnd_alarms_only"
                android.app.NotificationManager.INTERRUPTION_FILTER_NONE -> "dnd_total_silence"
                else -> "dnd_state_unknown"
            },
            screenInteractive = pm.isInteractive,
            keyguardLocked = km.isKeyguardLocked,
            lockScreenVisibility = nm.getNotificationChannel("calls_v2")?.lockscreenVisibility,
        )
    }

    /**
     * Each check runs on its own, so several reasons can appear, in this fixed order. An empty
     * list means nothing suppressed. Example: calls_v2 at IMPORTANCE_DEFAULT (3, below
     * IMPORTANCE_HIGH at 4) with priority-only DND gives ["call_channel_importance_low",
     * "notification_dnd_suppressed"].
     */
    fun evaluate(preSnapshot: PrePostSnapshot, callActivityReachedOnCreate: Boolean, fullScreenAttempted: Boolean): List<String> {
        val reasons = mutableListOf<String>()
        if (!preSnapshot.appNotificationsEnabled) reasons.add("app_notifications_disabled")
        if (preSnapshot.appImportance == android.app.NotificationManager.IMPORTANCE_NONE) reasons.add("app_notification_importance_none")
        // A null importance means the channel was not found, and it adds no reason.
        if (preSnapshot.callChannelImportance != null && preSnapshot.callChannelImportance < android.app.NotificationManager.IMPORTANCE_HIGH) {
            reasons.add("call_channel_importance_low")
        }
        if (preSnapshot.lifecycleChannelImportance != null && preSnapshot.lifecycleChannelImportance < android.app.NotificationManager.IMPORTANCE_HIGH) {
            reasons.add("call_lifecycle_channel_importance_low")
        }
        if (!preSnapshot.fullScreenEligible) reasons.add("full_screen_intent_blocked")
        if (preSnapshot.dndState != "dnd_off") reasons.add("notification_dnd_suppressed")
        // Only SECRET while locked counts; PRIVATE or PUBLIC visibility on a locked screen is not
        // flagged.
        if (preSnapshot.keyguardLocked && preSnapshot.lockScreenVisibility == android.app.Notification.VISIBILITY_SECRET) {
            reasons.add("notification_lockscreen_suppressed")
        }
        // The activity not reaching onCreate is flagged only when a full-screen launch was tried.
        if (fullScreenAttempted && !callActivityReachedOnCreate) reasons.add("full_screen_attempted_activity_not_started")
        return reasons
    }

    /**
     * org.json drops a key whose value is put as null, so missing channels leave their fields out
     * of the JSON.
     */
    fun toDetailsJson(snapshot: PrePostSnapshot): String {
        val json = org.json.JSONObject()
        json.put("appNotificationsEnabled", snapshot.appNotificationsEnabled)
        json.put("appImportance", snapshot.appImportance)
        json.put("callChannelImportance", snapshot.callChannelImportance)
        json.put("lifecycleChannelImportance", snapshot.lifecycleChannelImportance)
        json.put("fullScreenEligible", snapshot.fullScreenEligible)
        json.put("dndState", snapshot.dndState)
        json.put("screenInteractive", snapshot.screenInteractive)
        json.put("keyguardLocked", snapshot.keyguardLocked)
        json.put("lockScreenVisibility", snapshot.lockScreenVisibility)
        return json.toString()
    }

    suspend fun recordVerification(
        callId: String, conversationId: String,
        preSnapshot: PrePostSnapshot, callActivityReached: Boolean, fullScreenAttempted: Boolean
    ) {
        // callActivityReached is passed on as evaluate's callActivityReachedOnCreate.
        val suppressions = evaluate(preSnapshot, callActivityReached, fullScreenAttempted)
        val app = com.miravo.xentrop.XentropApp.instance
        if (suppressions.isNotEmpty()) {
            // Writes one ledger entry per reason. The entries share the event name and the full
            // snapshot details and differ only in reason.
            for (reason in suppressions) {
                app.wakeupLedger.record(
                    category = "call",
                    source = "call_presentation",
                    event = "notification_presentation_degraded",
                    status = "blocked",
                    reason = reason,
                    callId = callId,
                    conversationId = conversationId,
                    details = toDetailsJson(preSnapshot),
                )
            }
            // Example: reasons exist and the activity started, giving
            // activity_shown_with_warnings. If it did not start, the outcome is
            // notification_posted_not_visible.
            val outcome = if (callActivityReached) "activity_shown_with_warnings" else "notification_posted_not_visible"
            app.database.callSessionDao().markPresentationOutcome(callId, outcome)
        } else {
            // The success path writes a single entry with no reason.
            app.wakeupLedger.record(
                category = "call",
                source = "call_presentation",
                event = "notification_presentation_verified_visible",
                status = "succeeded",
                callId = callId,
                conversationId = conversationId,
                details = toDetailsJson(preSnapshot),
            )
            app.database.callSessionDao().markPresentationOutcome(callId, "verified_visible")
        }
    }
}
