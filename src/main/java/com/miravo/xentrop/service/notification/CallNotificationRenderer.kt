/*
 * Builds Notification objects for the three call states and leaves posting them to the caller.
 * Incoming and ongoing notifications are built from a CallSpec, and missed calls from a name
 * alone. Tap and action targets come from two private helpers that wrap explicit intents in
 * immutable PendingIntents. Each PendingIntent gets its own request code, so FLAG_UPDATE_CURRENT
 * on one never rewrites the extras of another. The avatar is decoded from disk on every build, and
 * a decode failure only drops the large icon.
 */
package com.miravo.xentrop.service.notification

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import androidx.core.app.NotificationCompat
import com.miravo.xentrop.R
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.ui.IncomingCallActivity
import com.miravo.xentrop.ui.MainActivity

/**
 * Builds the call notifications: the incoming-call alert, the ongoing call and the missed call.
 */
class CallNotificationRenderer(private val context: Context) {

    /**
     * Every field except avatarPath is copied into the IncomingCallActivity extras, and isOutgoing
     * also selects the pre-connect text in buildOngoing.
     */
    data class CallSpec(
        val callId: String,
        val conversationId: String,
        val contactName: String,
        val isVideo: Boolean,
        val isOutgoing: Boolean,
        val avatarPath: String?,
    )

    /**
     * The incoming-call alert on the calls channel. Its full-screen intent and its body open
     * [IncomingCallActivity]; the Answer action opens it with a pending accept. A silent alert
     * posts without sound or vibration of its own.
     */
    fun buildIncoming(spec: CallSpec, silent: Boolean): Notification {
        val open = incomingActivityIntent(spec, pendingAccept = false, requestCode = REQUEST_OPEN_INCOMING)
        /**
         * Both intents target the same activity and differ only in extras, which PendingIntent
         * matching ignores, so without distinct request codes Answer and open would collapse into
         * one PendingIntent.
         */
        val answer = incomingActivityIntent(spec, pendingAccept = true, requestCode = REQUEST_ANSWER_INCOMING)
        /**
         * PRIORITY_MAX governs only devices without notification channels; elsewhere the calls
         * channel sets the importance. setOngoing blocks swipe-dismissal and setAutoCancel(false)
         * keeps the alert after a tap.
         */
        val builder = NotificationCompat.Builder(context, XentropApp.CHANNEL_CALLS)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(spec.contactName)
            .setContentText(if (spec.isVideo) "Incoming video call" else "Incoming call")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setContentIntent(open)
            .setFullScreenIntent(open, true)
            .addAction(0, "Answer", answer)
            .setSilent(silent)
        avatarBitmap(spec.avatarPath)?.let { builder.setLargeIcon(it) }
        return builder.build()
    }

    /** The ongoing call, on the silent lifecycle channel; tapping it returns to the call screen. */
    fun buildOngoing(spec: CallSpec, connected: Boolean): Notification {
        // Connection wins over direction. For example, connected=false with isOutgoing=true gives
        // "Calling…", and isVideo is read only once connected is true.
        val text = when {
            connected && spec.isVideo -> "Video call in progress"
            connected -> "Call in progress"
            spec.isOutgoing -> "Calling…"
            else -> "Connecting…"
        }
        // setOnlyAlertOnce keeps reposts under the same id quiet. The chronometer counts from this
        // notification's build time, because no setWhen is given.
        val builder = NotificationCompat.Builder(context, XentropApp.CHANNEL_CALL_LIFECYCLE)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(spec.contactName)
            .setContentText(text)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setSilent(true)
            .setOnlyAlertOnce(true)
            .setUsesChronometer(connected)
            .setContentIntent(mainActivityIntent(openActiveCall = true, requestCode = REQUEST_OPEN_ACTIVE_CALL))
        avatarBitmap(spec.avatarPath)?.let { builder.setLargeIcon(it) }
        return builder.build()
    }

    /**
     * No extra is added, so MainActivity opens in its plain state. Auto-cancel removes the
     * notification on tap.
     */
    fun buildMissedCall(callerName: String): Notification =
        NotificationCompat.Builder(context, XentropApp.CHANNEL_MISSED_CALLS)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Missed call")
            .setContentText(callerName)
            .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
            .setAutoCancel(true)
            .setContentIntent(mainActivityIntent(openActiveCall = false, requestCode = REQUEST_OPEN_MISSED))
            .build()

    /**
     * FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same request
     * code, so the latest spec built for that code wins.
     */
    private fun incomingActivityIntent(spec: CallSpec, pendingAccept: Boolean, requestCode: Int): PendingIntent {
        val intent = Intent(context, IncomingCallActivity::class.java).apply {
            // With CLEAR_TOP and SINGLE_TOP, an IncomingCallActivity already on top receives the
            // new intent instead of a second instance being stacked. NEW_TASK is needed because
            // the start comes from outside an activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra(IncomingCallActivity.EXTRA_CALL_ID, spec.callId)
            putExtra(IncomingCallActivity.EXTRA_CONVERSATION_ID, spec.conversationId)
            putExtra(IncomingCallActivity.EXTRA_IS_VIDEO, spec.isVideo)
            putExtra(IncomingCallActivity.EXTRA_IS_OUTGOING, spec.isOutgoing)
            putExtra(IncomingCallActivity.EXTRA_CALLER_NAME, spec.contactName)
            // This flag is the only difference between the open intent and the Answer intent.
            putExtra(IncomingCallActivity.EXTRA_PENDING_ACCEPT, pendingAccept)
        }
        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * The extra is put only when true, so its absence is the plain-open case.
     */
    private fun mainActivityIntent(openActiveCall: Boolean, requestCode: Int): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            if (openActiveCall) putExtra(MainActivity.EXTRA_OPEN_ACTIVE_CALL, true)
        }
        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Returns null for a null path, an undecodable file or a thrown decode error, and callers then
     * skip the large icon.
     */
    private fun avatarBitmap(path: String?) =
        path?.let { runCatching { BitmapFactory.decodeFile(it) }.getOrNull() }

    /**
     * These four codes must stay distinct from one another.
     */
    private companion object {
        const val REQUEST_OPEN_INCOMING = 3101
        const val REQUEST_ANSWER_INCOMING = 3102
        const val REQUEST_OPEN_ACTIVE_CALL = 3103
        const val REQUEST_OPEN_MISSED = 3104
    }
}
