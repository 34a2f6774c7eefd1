/*
 * Groups the reliable-alert string constants into three nested objects that hold no logic. Every
 * State constant has an Event constant of the same name, and its value is the State value prefixed
 * with "alert_". The two sets must therefore be edited together to keep that pairing. Blocker
 * codes stand apart, and none of them repeats a State or Event value.
 */
package com.miravo.xentrop.service.reliability

/**
 * Reliable-alert lifecycle names.
 *
 * [State] holds the state-key suffixes, [Event] the matching alert event names, and [Blocker]
 * the codes for what kept an alert from being presented.
 */
object AlertLifecycle {

    /**
     * These are compile-time constants, so each use site gets a copy of the value inlined, and
     * renaming a value changes every string built from it.
     */
    object State {
        const val WAKE_RECEIVED = "wake_received"
        const val SYNC_STARTED = "sync_started"
        const val PRESENTATION_ELIGIBLE = "presentation_eligible"
        const val MESSAGE_PERSISTED = "message_persisted"
        const val CALL_OFFER_PERSISTED = "call_offer_persisted"
        const val CALL_FGS_OWNING = "call_fgs_owning"
        const val CALL_ACTIVE_SURVIVING_TASK_REMOVAL = "call_active_surviving_task_removal"
        const val PRESENTED_HEADS_UP = "presented_heads_up"
        const val PRESENTED_FULL_SCREEN = "presented_full_screen"
        const val PRESENTED_NOTIFICATION = "presented_notification"
        const val MISSED_DURABLE = "missed_durable"
        const val RECOVERED_ON_NEXT_WAKE = "recovered_on_next_wake"
        const val BLOCKED_POLICY = "blocked_policy"
    }

    /**
     * For example, State.MISSED_DURABLE is "missed_durable" and Event.MISSED_DURABLE is
     * "alert_missed_durable". Entries here are ordered differently from State
     * (PRESENTED_NOTIFICATION comes first), so pair them by name, not by position.
     */
    object Event {
        const val WAKE_RECEIVED = "alert_wake_received"
        const val SYNC_STARTED = "alert_sync_started"
        const val PRESENTATION_ELIGIBLE = "alert_presentation_eligible"
        const val MESSAGE_PERSISTED = "alert_message_persisted"
        const val CALL_OFFER_PERSISTED = "alert_call_offer_persisted"
        const val CALL_FGS_OWNING = "alert_call_fgs_owning"
        const val CALL_ACTIVE_SURVIVING_TASK_REMOVAL = "alert_call_active_surviving_task_removal"
        const val PRESENTED_NOTIFICATION = "alert_presented_notification"
        const val PRESENTED_HEADS_UP = "alert_presented_heads_up"
        const val PRESENTED_FULL_SCREEN = "alert_presented_full_screen"
        const val MISSED_DURABLE = "alert_missed_durable"
        const val RECOVERED_ON_NEXT_WAKE = "alert_recovered_on_next_wake"
        const val BLOCKED_POLICY = "alert_blocked_policy"
    }

    /** Machine blocker codes. */
    object Blocker {
        const val POST_NOTIFICATIONS = "post_notifications_permission_missing"
        const val APP_NOTIFICATIONS = "app_notifications_disabled"
        const val MESSAGE_CHANNEL = "message_channel_blocked"
        const val CALL_CHANNEL = "call_channel_blocked"
        const val DND = "dnd_suppressed"
        const val BATTERY_POLICY = "battery_policy_degraded"
        const val OEM_BACKGROUND_POLICY = "oem_background_policy_degraded"
        const val FOREGROUND_SERVICE = "foreground_service_blocked"
        const val FULL_SCREEN_INTENT = "full_screen_intent_blocked"
        const val NO_NETWORK = "no_network"
        const val NO_GMS = "no_gms"
        const val FORCE_STOP_OR_HIBERNATION = "force_stop_or_hibernation"
        const val TELECOM = "telecom_blocked"
        /**
         * Kept separate from CALL_CHANNEL, so a blocked call-lifecycle channel is reported with
         * its own code rather than as a blocked call channel.
         */
        const val CALL_LIFECYCLE_CHANNEL = "call_lifecycle_channel_blocked"
    }
}
