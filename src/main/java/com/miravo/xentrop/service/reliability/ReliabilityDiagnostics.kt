/*
 * Builds a reliability report for wakeup delivery by combining a readiness check with recent
 * wakeup events from the app database. The result is a one-line summary and an indented JSON
 * export. A single event query feeds the blocked/failed count, the last missed reason, the FCM
 * classification and the exported event array. Transport state is read live from the application
 * singleton while the JSON is built.
 */
package com.miravo.xentrop.service.reliability

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.data.entity.WakeupEventEntity
import org.json.JSONArray
import org.json.JSONObject

class ReliabilityDiagnostics(private val context: Context) {

    private val app = XentropApp.instance
    private val readinessChecker = ReliabilityReadinessChecker(context)

    /**
     * limit caps how many events getRecent returns, so it bounds both the summary counts and the
     * exported array.
     */
    suspend fun collect(limit: Int = 80): ReliabilityDiagnosticsSnapshot {
        val readiness = readinessChecker.check()
        val recentEvents = app.database.wakeupEventDao().getRecent(limit)
        val fcmReason = classifyLastFcmWake(recentEvents)
        val blockedCount = recentEvents.count { it.result == "blocked" || it.result == "failed" }
        // Picks the first entry, in getRecent's order, that is a missed event or has a
        // timeout/expiry reason; if no entry matches, or that entry has no reasonCode, the value
        // is null and the summary leaves the missed part out.
        val lastMissedReason = recentEvents.firstOrNull {
            it.event.contains("missed", ignoreCase = true) ||
                it.reasonCode == "ring_timeout" ||
                it.reasonCode == "process_restore_expired"
        }?.reasonCode

        // Example: readiness summary "Ready", two failed events, no missed reason and a fresh wake
        // give "Ready • 2 recent blocked/failed event(s) • FCM: fcm_received".
        val summary = buildString {
            append(readiness.summary)
            append(" • ")
            append(blockedCount)
            append(" recent blocked/failed event(s)")
            if (lastMissedReason != null) {
                append(" • Last missed reason: ")
                append(lastMissedReason)
            }
            append(" • FCM: ")
            append(fcmReason)
        }

        // toString(2) indents the export by two spaces.
        return ReliabilityDiagnosticsSnapshot(
            summary = summary,
            exportJson = buildExportJson(readiness, recentEvents).toString(2),
        )
    }

    /**
     * org.json's put removes a key when given null, so values that must stay visible are mapped to
     * JSONObject.NULL. Stored deviceState and detailsJson strings are parsed back into objects,
     * and a malformed one makes the JSONObject constructor throw out of collect.
     */
    private fun buildExportJson(
        readiness: ReliabilityReadinessSnapshot,
        recentEvents: List<WakeupEventEntity>,
    ): JSONObject = JSONObject()
        .put("schema", "xentrop_reliability_diagnostics_v1")
        .put("generatedAt", System.currentTimeMillis())
        .put(
            "app",
            JSONObject()
                .put("versionName", appPackageInfo().versionName ?: JSONObject.NULL)
                .put("versionCode", appVersionCode()),
        )
        .put(
            "device",
            JSONObject()
                .put("manufacturer", Build.MANUFACTURER)
                .put("model", Build.MODEL)
                .put("sdkInt", Build.VERSION.SDK_INT),
        )
        .put(
            "readiness",
            JSONObject().put("state", readiness.state.name).put("summary", readiness.summary)
                .put("items", JSONArray().also { items ->
                    readiness.items.forEach { item ->
                        items.put(
                            JSONObject()
                                .put("code", item.code)
                                .put("title", item.title)
                                .put("detail", item.detail)
                                .put("status", item.status.name),
                        )
                    }
                }),
        )
        .put(
            "transport",
            JSONObject()
                .put("fcmAvailable", app.isFcmAvailable)
                .put("messageWebSocketConnected", app.realtimeConnection.isConnected())
                .put("callWebSocketConnected", app.callRealtimeConnection.isConnected())
                .put("lastFcmWakeReason", classifyLastFcmWake(recentEvents)),
        )
        .put(
            "recentWakeupEvents",
            JSONArray().also { array ->
                recentEvents.forEach { event ->
                    array.put(
                        JSONObject()
                            .put("createdAt", event.createdAt)
                            .put("correlationId", event.correlationId)
                            .put("source", event.source)
                            .put("subsystem", event.subsystem)
                            .put("event", event.event)
                            .put("result", event.result)
                            .put("reasonCode", event.reasonCode)
                            .put("callIdHash", event.callIdHash)
                            .put("conversationIdHash", event.conversationIdHash)
                            .put("deviceState", event.deviceState?.let(::JSONObject) ?: JSONObject.NULL)
                            .put("details", event.detailsJson?.let(::JSONObject) ?: JSONObject.NULL),
                    )
                }
            },
        )

    /**
     * Flags are 0 because only version fields are read.
     */
    @Suppress("DEPRECATION")
    private fun appPackageInfo(): PackageInfo =
        context.packageManager.getPackageInfo(context.packageName, 0)

    @Suppress("DEPRECATION")
    private fun appVersionCode(): Long {
        val info = appPackageInfo()
        // longVersionCode exists from API 28; older devices have only the int versionCode, which
        // is widened so both paths return Long.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
    }

    // Classifies the most recent FCM wake: absent or too old counts as not received.
    private fun classifyLastFcmWake(recentEvents: List<WakeupEventEntity>): String {
        val lastReceived = recentEvents.firstOrNull { it.source == "fcm" && it.event == "fcm_received" }
            ?: return "fcm_not_received"
        val ageMs = System.currentTimeMillis() - lastReceived.createdAt
        return when {
            // Lateness is checked before age, so a late wake reports fcm_received_late even past
            // the window; otherwise a wake 45 minutes (2,700,000 ms) old reads as not received.
            lastReceived.reasonCode == "fcm_received_late" -> "fcm_received_late"
            ageMs > FCM_ABSENCE_WINDOW_MS -> "fcm_not_received"
            else -> "fcm_received"
        }
    }

    companion object {
        /**
         * 30 minutes, which is 30 × 60 × 1000 = 1,800,000 ms.
         */
        private const val FCM_ABSENCE_WINDOW_MS = 30 * 60 * 1000L
    }
}
