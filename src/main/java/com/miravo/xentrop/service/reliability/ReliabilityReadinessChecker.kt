/*
 * Reads live notification, channel, permission, power, telecom and Do Not Disturb settings and
 * turns each reading into a ReliabilityReadinessItem. The three public entry points differ only in
 * which groups buildItems includes and which summary strings they pass. buildSnapshot then folds
 * the item statuses into one overall state and picks the matching summary. Every probe reads
 * system state at call time, so each snapshot reflects the moment it was built and nothing is
 * cached between calls.
 */
package com.miravo.xentrop.service.reliability

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.service.call.PhoneAccountManager

class ReliabilityReadinessChecker(context: Context) {
    /**
     * Only the application context is kept, so a long-lived checker does not hold on to an
     * Activity.
     */
    private val appContext = context.applicationContext

    /**
     * Combined check: the message channel and all call items are included, plus the items every
     * variant shares.
     */
    fun check(): ReliabilityReadinessSnapshot = buildSnapshot(
        items = buildItems(includeCalls = true, includeMessages = true),
        readySummary = "Calls and message notifications are ready",
        blockedSummary = "Calls or message notifications need setup",
        degradedSummary = "Calls or message notifications can be improved"
    )

    fun checkCallReadiness(): ReliabilityReadinessSnapshot = buildSnapshot(
        items = buildItems(includeCalls = true, includeMessages = false),
        readySummary = "Calls are ready",
        blockedSummary = "Call readiness needs setup",
        degradedSummary = "Call readiness can be improved"
    )

    fun checkMessageReadiness(): ReliabilityReadinessSnapshot = buildSnapshot(
        items = buildItems(includeCalls = false, includeMessages = true),
        readySummary = "Message notifications are ready",
        blockedSummary = "Message notifications need setup",
        degradedSummary = "Message notifications can be improved"
    )

    /**
     * Items are added in a fixed order: the two notification items, the optional message and call
     * groups, then the OEM, FCM and DND items every variant gets. The list therefore always has at
     * least two items.
     */
    private fun buildItems(
        includeCalls: Boolean,
        includeMessages: Boolean
    ): List<ReliabilityReadinessItem> {
        val xentropApp = XentropApp.instance
        // This lookup may return null, and the probes handle that without failing: channelItem
        // reports BLOCKED, dndItem reports UNKNOWN, and fullScreenIntentItem reports BLOCKED on
        // Android 14 and later.
        val nm = appContext.getSystemService(NotificationManager::class.java)
        // Unlike the notification manager, this is a hard cast, so a missing power service throws
        // here instead of producing an item.
        val pm = appContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        return buildList {
            add(notificationPermissionItem())
            add(appNotificationItem())

            if (includeMessages) {
                add(channelItem(nm, "messages", "message_channel", "Message channel", NotificationManager.IMPORTANCE_DEFAULT))
            }

            if (includeCalls) {
                // Each call channel has its own minimum importance: calls_v2 and call_lifecycle_v2
                // must be at HIGH, while call_readiness_v3 passes at LOW or above.
                add(channelItem(nm, "calls_v2", "call_channel", "Call channel", NotificationManager.IMPORTANCE_HIGH))
                add(channelItem(nm, "call_lifecycle_v2", "call_lifecycle_channel", "Call lifecycle channel", NotificationManager.IMPORTANCE_HIGH))
                add(channelItem(nm, "call_readiness_v3", "call_readiness_channel", "Call readiness channel", NotificationManager.IMPORTANCE_LOW))
                add(fullScreenIntentItem(nm))
                add(callAlertReadinessItem(pm))
                add(phoneAccountItem())
                add(permissionItem(Manifest.permission.RECORD_AUDIO, "microphone", "Microphone", "Required to answer calls"))
                // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (S), so older
                // releases get no Bluetooth item at all.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    add(permissionItem(Manifest.permission.BLUETOOTH_CONNECT, "bluetooth", "Bluetooth audio", "Required for headset routing"))
                }
                add(foregroundServiceItem())
                add(lockScreenDisplayItem())
            }

            add(oemReliabilityItem(pm))
            // When FCM is available no item is added, so this entry can only move the result to
            // DEGRADED, never to BLOCKED.
            if (!xentropApp.isFcmAvailable) {
                add(
                    ReliabilityReadinessItem(
                        code = "degraded_no_gms",
                        title = "Google Play Services",
                        detail = "FCM is unavailable; Huawei/Honor no-GMS devices are degraded until HMS Push is implemented",
                        status = ReliabilityReadinessStatus.DEGRADED
                    )
                )
            }
            add(dndItem(nm))
        }
    }

    /**
     * Any BLOCKED item wins; otherwise any DEGRADED or UNKNOWN item gives DEGRADED; otherwise the
     * state is READY. For example, statuses [READY, UNKNOWN] give DEGRADED and [DEGRADED, BLOCKED]
     * give BLOCKED. Items are passed through unchanged, in build order.
     */
    private fun buildSnapshot(
        items: List<ReliabilityReadinessItem>,
        readySummary: String,
        blockedSummary: String,
        degradedSummary: String
    ): ReliabilityReadinessSnapshot {
        val blocked = items.any { it.status == ReliabilityReadinessStatus.BLOCKED }
        // An UNKNOWN item, such as an undetermined DND state, counts like DEGRADED, so it keeps
        // the result from being READY.
        val degraded = items.any {
            it.status == ReliabilityReadinessStatus.DEGRADED ||
                it.status == ReliabilityReadinessStatus.UNKNOWN
        }
        val state = when {
            blocked -> ReliabilityReadinessState.BLOCKED
            degraded -> ReliabilityReadinessState.DEGRADED
            else -> ReliabilityReadinessState.READY
        }
        return ReliabilityReadinessSnapshot(
            state = state,
            summary = when (state) {
                ReliabilityReadinessState.READY -> readySummary
                ReliabilityReadinessState.BLOCKED -> blockedSummary
                ReliabilityReadinessState.DEGRADED -> degradedSummary
            },
            items = items
        )
    }

    /**
     * Both conditions must hold. Below Android 13 (TIRAMISU) POST_NOTIFICATIONS is not a runtime
     * permission, so only the app-level enabled switch decides.
     */
    private fun notificationPermissionItem(): ReliabilityReadinessItem {
        val enabled = NotificationManagerCompat.from(appContext).areNotificationsEnabled()
        val runtimeGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        return if (enabled && runtimeGranted) {
            ReliabilityReadinessItem("notifications_permission", "Notifications", "Allowed", ReliabilityReadinessStatus.READY)
        } else {
            ReliabilityReadinessItem("blocked_notifications_permission", "Notifications", "Permission is blocked", ReliabilityReadinessStatus.BLOCKED)
        }
    }

    /**
     * The most specific reason wins. A null manager or absent channel reports missing,
     * IMPORTANCE_NONE reports disabled, and only then is importance compared. Example: a call
     * channel at IMPORTANCE_DEFAULT (3) against the required IMPORTANCE_HIGH (4) yields
     * blocked_call_channel_low_importance, while 4 or 5 is READY.
     */
    private fun channelItem(
        nm: NotificationManager?,
        channelId: String,
        code: String,
        title: String,
        requiredImportance: Int
    ): ReliabilityReadinessItem {
        val importance = nm?.getNotificationChannel(channelId)?.importance
        return when {
            importance == null -> ReliabilityReadinessItem("blocked_${code}_missing", title, "Channel is missing", ReliabilityReadinessStatus.BLOCKED)
            // This is tested before the < comparison because NONE is below every required level
            // and would otherwise be reported as low importance.
            importance == NotificationManager.IMPORTANCE_NONE -> ReliabilityReadinessItem("blocked_$code", title, "Channel is disabled", ReliabilityReadinessStatus.BLOCKED)
            importance < requiredImportance -> ReliabilityReadinessItem("blocked_${code}_low_importance", title, "Channel importance is too low", ReliabilityReadinessStatus.BLOCKED)
            else -> ReliabilityReadinessItem(code, title, "Ready", ReliabilityReadinessStatus.READY)
        }
    }

    /**
     * Before Android 14 (UPSIDE_DOWN_CAKE) there is no canUseFullScreenIntent check, so the item
     * is always READY there. From 14 on, a null manager counts as not allowed.
     */
    private fun fullScreenIntentItem(nm: NotificationManager?): ReliabilityReadinessItem {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return ReliabilityReadinessItem("full_screen_intent", "Full-screen calls", "Allowed", ReliabilityReadinessStatus.READY)
        }
        return if (nm?.canUseFullScreenIntent() == true) {
            ReliabilityReadinessItem("full_screen_intent", "Full-screen calls", "Allowed", ReliabilityReadinessStatus.READY)
        } else {
            ReliabilityReadinessItem("blocked_full_screen_intent", "Full-screen calls", "Lock-screen call alerts are blocked", ReliabilityReadinessStatus.BLOCKED)
        }
    }

    /**
     * The item is READY only when the app is exempt from battery optimizations. Otherwise it is
     * DEGRADED, never BLOCKED, so this item alone cannot block calls.
     */
    private fun callAlertReadinessItem(pm: PowerManager): ReliabilityReadinessItem {
        val ignoresOptimizations = pm.isIgnoringBatteryOptimizations(appContext.packageName)
        return if (ignoresOptimizations) {
            ReliabilityReadinessItem("call_alerts_background", "Call readiness", "Ready", ReliabilityReadinessStatus.READY)
        } else {
            ReliabilityReadinessItem(
                code = "call_alerts_background_limited",
                title = "Call readiness",
                detail = "Screen-off delivery depends on device policy",
                status = ReliabilityReadinessStatus.DEGRADED
            )
        }
    }

    /**
     * Manufacturer and brand are lowercased, with null treated as empty, and tested for any listed
     * name as a substring. Example: "Xiaomi" and "Redmi" become xiaomi and redmi and match. A
     * device with no listed name returns the standard READY item without querying power state. For
     * a matched device both branches are DEGRADED; only the code and detail depend on the battery
     * exemption.
     */
    private fun oemReliabilityItem(pm: PowerManager): ReliabilityReadinessItem {
        val manufacturer = Build.MANUFACTURER.orEmpty().lowercase()
        val brand = Build.BRAND.orEmpty().lowercase()
        val oemHits = listOf("realme", "oppo", "oplus", "oneplus", "xiaomi", "redmi", "poco", "vivo", "iqoo", "huawei", "honor")
        val matched = oemHits.any { it in manufacturer || it in brand }
        if (!matched) {
            return ReliabilityReadinessItem("oem_background_standard", "Background wake reliability", "Ready", ReliabilityReadinessStatus.READY)
        }

        val exempted = pm.isIgnoringBatteryOptimizations(appContext.packageName)
        return if (exempted) {
            ReliabilityReadinessItem(
                code = "oem_background_degraded",
                title = "Background wake reliability",
                detail = "Keep battery unrestricted/autostart enabled for reliable screen-off calls and messages",
                status = ReliabilityReadinessStatus.DEGRADED
            )
        } else {
            ReliabilityReadinessItem(
                code = "oem_background_blocked",
                title = "Background wake reliability",
                detail = "Keep Xentrop reachable when the screen is off",
                status = ReliabilityReadinessStatus.DEGRADED
            )
        }
    }

    /**
     * The telecom readiness code and detail are reused as they are, and its ready flag picks READY
     * or BLOCKED.
     */
    private fun phoneAccountItem(): ReliabilityReadinessItem {
        val readiness = PhoneAccountManager.readiness(appContext)
        return ReliabilityReadinessItem(
            code = readiness.code,
            title = "Telecom",
            detail = readiness.detail,
            status = if (readiness.ready) ReliabilityReadinessStatus.READY else ReliabilityReadinessStatus.BLOCKED
        )
    }

    /**
     * A granted permission keeps the bare code and a fixed detail. A denied one gets the blocked_
     * prefix and the caller's detail, so microphone becomes blocked_microphone.
     */
    private fun permissionItem(
        permission: String,
        code: String,
        title: String,
        blockedDetail: String
    ): ReliabilityReadinessItem = if (ContextCompat.checkSelfPermission(appContext, permission) ==
        PackageManager.PERMISSION_GRANTED
    ) {
        ReliabilityReadinessItem(code, title, "Granted", ReliabilityReadinessStatus.READY)
    } else {
        ReliabilityReadinessItem("blocked_$code", title, blockedDetail, ReliabilityReadinessStatus.BLOCKED)
    }

    /**
     * From Android 14, all three foreground-service-type permissions must be granted, and one
     * missing type is enough for BLOCKED. Earlier releases skip each check and report READY.
     */
    private fun foregroundServiceItem(): ReliabilityReadinessItem {
        val messaging = Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.FOREGROUND_SERVICE_REMOTE_MESSAGING) ==
            PackageManager.PERMISSION_GRANTED
        val phoneCall = Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.FOREGROUND_SERVICE_PHONE_CALL) ==
            PackageManager.PERMISSION_GRANTED
        val microphone = Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.FOREGROUND_SERVICE_MICROPHONE) ==
            PackageManager.PERMISSION_GRANTED
        return if (messaging && phoneCall && microphone) {
            ReliabilityReadinessItem("foreground_service", "Foreground services", "Allowed", ReliabilityReadinessStatus.READY)
        } else {
            ReliabilityReadinessItem("fgs_start_failed", "Foreground services", "Required foreground service type is blocked", ReliabilityReadinessStatus.BLOCKED)
        }
    }

    /**
     * A null manager or any unlisted filter value, such as INTERRUPTION_FILTER_UNKNOWN, lands in
     * the else branch as UNKNOWN, which buildSnapshot treats as DEGRADED.
     */
    private fun dndItem(nm: NotificationManager?): ReliabilityReadinessItem {
        val filter = nm?.currentInterruptionFilter
        return when (filter) {
            NotificationManager.INTERRUPTION_FILTER_ALL ->
                ReliabilityReadinessItem("dnd_off", "Do Not Disturb", "Off", ReliabilityReadinessStatus.READY)
            NotificationManager.INTERRUPTION_FILTER_PRIORITY ->
                ReliabilityReadinessItem("dnd_priority_only", "Do Not Disturb", "Priority only \u2014 calls may be suppressed unless app is priority", ReliabilityReadinessStatus.DEGRADED)
            NotificationManager.INTERRUPTION_FILTER_NONE ->
                ReliabilityReadinessItem("dnd_total_silence", "Do Not Disturb", "Total silence \u2014 all call alerts blocked", ReliabilityReadinessStatus.BLOCKED)
            NotificationManager.INTERRUPTION_FILTER_ALARMS ->
                ReliabilityReadinessItem("dnd_alarms_only", "Do Not Disturb", "Alarms only \u2014 call alerts will be suppressed", ReliabilityReadinessStatus.BLOCKED)
            else ->
                ReliabilityReadinessItem("dnd_state_unknown", "Do Not Disturb", "DND state could not be determined", ReliabilityReadinessStatus.UNKNOWN)
        }
    }

    /**
     * This fetches its own manager. If that manager is null, importance defaults to
     * IMPORTANCE_DEFAULT and the item is READY. Only IMPORTANCE_NONE blocks, and the detail shows
     * the raw integer, for example "Importance: 3".
     */
    private fun appNotificationItem(): ReliabilityReadinessItem {
        val nm = appContext.getSystemService(NotificationManager::class.java)
        val importance = nm?.importance ?: NotificationManager.IMPORTANCE_DEFAULT
        return if (importance == NotificationManager.IMPORTANCE_NONE) {
            ReliabilityReadinessItem("app_notification_importance_none", "App notifications", "App notification importance is NONE \u2014 all notifications blocked", ReliabilityReadinessStatus.BLOCKED)
        } else {
            ReliabilityReadinessItem("app_notifications", "App notifications", "Importance: $importance", ReliabilityReadinessStatus.READY)
        }
    }

    /**
     * Only the calls_v2 channel is inspected. A missing channel or manager gives UNKNOWN and
     * VISIBILITY_SECRET gives DEGRADED. Any other value, including public, private or the
     * no-override default, counts as visible and READY.
     */
    private fun lockScreenDisplayItem(): ReliabilityReadinessItem {
        val nm = appContext.getSystemService(NotificationManager::class.java)
        val channel = nm?.getNotificationChannel("calls_v2")
        val visibility = channel?.lockscreenVisibility
        return when (visibility) {
            null -> ReliabilityReadinessItem("lockscreen_display_unknown", "Lock-screen display", "Cannot determine lock-screen visibility", ReliabilityReadinessStatus.UNKNOWN)
            android.app.Notification.VISIBILITY_SECRET -> ReliabilityReadinessItem("lockscreen_display_hidden", "Lock-screen display", "Call notifications hidden on lock screen", ReliabilityReadinessStatus.DEGRADED)
            else -> ReliabilityReadinessItem("lockscreen_display", "Lock-screen display", "Visible on lock screen", ReliabilityReadinessStatus.READY)
        }
    }
}
