/*
 * Manages call alerts: it decides whether an incoming-call notification may be posted, posts
 * incoming, missed and ongoing notifications built by CallNotificationRenderer, and plays a
 * looping ringtone and vibration. Posting an incoming call first runs the readiness check, which
 * applies the eligibility gates (the keep-calls-ready preference, app notifications,
 * POST_NOTIFICATIONS and the importance of the "calls_v2" channel) and reports the outcome as a
 * CallNotificationPostResult. The ringing state (ringtone, vibrator, active call id) is shared by
 * startRinging and stopRinging and guarded by alertLock, so only one call id rings at a time. The
 * suspend functions read preferences and must run inside a coroutine.
 */
package com.miravo.xentrop.service.call

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.service.notification.CallNotificationRenderer
import kotlinx.coroutines.flow.first

class CallNotificationManager(private val context: Context) {

    /**
     * Outcome of a readiness check or a post attempt; Blocked carries the reason code of the first
     * gate that failed, and Failed means the gates passed but notify threw.
     */
    sealed class CallNotificationPostResult {
        /**
         * channelImportance is nullable because getNotificationChannel returns null for a channel
         * that does not exist.
         */
        data class Posted(
            val fullScreenAllowed: Boolean,
            val channelImportance: Int?
        ) : CallNotificationPostResult()

        data class Blocked(val reasonCode: String) : CallNotificationPostResult()

        data class Failed(val reasonCode: String, val message: String?) : CallNotificationPostResult()
    }

    private val renderer = CallNotificationRenderer(context)

    /**
     * ringtone, vibrator and activeRingingCallId are read and written only while holding
     * alertLock, because startRinging suspends between claiming a call id and storing its alerts.
     */
    private var ringtone: Ringtone? = null
    private var vibrator: Vibrator? = null
    private var activeRingingCallId: String? = null
    private val alertLock = Any()

    suspend fun evaluateIncomingCallNotificationReadiness(): CallNotificationPostResult {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Eligibility returns null when every gate passes, so any non-null value ends the check
        // here.
        val blocked = evaluateIncomingCallNotificationEligibility(notificationManager)
        if (blocked != null) {
            if (blocked is CallNotificationPostResult.Blocked) {
                Log.w(TAG, "Incoming call notification blocked: ${blocked.reasonCode}")
            }
            return blocked
        }

        // canUseFullScreenIntent exists only from API 34; older releases are treated as allowing
        // full-screen intents.
        val fullScreenAllowed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            notificationManager.canUseFullScreenIntent()
        } else true

        if (!fullScreenAllowed) {
            Log.w(TAG, "USE_FULL_SCREEN_INTENT not granted — call shows as heads-up only")
        }

        val channelImportance = notificationManager.getNotificationChannel(
            "calls_v2"
        )?.importance

        return CallNotificationPostResult.Posted(
            fullScreenAllowed = fullScreenAllowed,
            channelImportance = channelImportance
        )
    }

    /**
     * Post incoming call notification using the shared renderer.
     */
    suspend fun showIncomingCallNotification(
        contactName: String,
        isVideo: Boolean,
        avatarPath: String? = null,
        callId: String? = null
    ): CallNotificationPostResult {
        val nm =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The full readiness check runs again on every post, so a channel or permission change
        // since an earlier check is still caught.
        val readiness = evaluateIncomingCallNotificationReadiness()
        if (readiness !is CallNotificationPostResult.Posted) {
            return readiness
        }

        // Get live call info from manager for correlation
        val liveCall = XentropApp.instance.callManager.currentCall.value
        // An explicit callId wins over the live call's id, which lets a caller post before or
        // without a matching current call.
        val resolvedCallId = callId ?: liveCall?.callId ?: ""
        val convoId = liveCall?.conversationId ?: ""
        val isOutgoing = liveCall?.isOutgoing ?: false

        val spec = CallNotificationRenderer.CallSpec(
            callId = resolvedCallId,
            conversationId = convoId,
            contactName = contactName,
            isVideo = isVideo,
            isOutgoing = isOutgoing,
            avatarPath = avatarPath
        )

        // A SecurityException from notify becomes Failed with reason
        // notification_security_exception; any other exception becomes notification_post_failed,
        // so callers always get a result and never an exception.
        val notification = renderer.buildIncoming(spec, false)

        return try {
            nm.notify(NOTIFICATION_ID_INCOMING, notification)
            CallNotificationPostResult.Posted(
                fullScreenAllowed = readiness.fullScreenAllowed,
                channelImportance = nm.getNotificationChannel("calls_v2")?.importance
            )
        } catch (e: SecurityException) {
            Log.e(TAG, "Incoming call notification security failure: ${e.message}", e)
            CallNotificationPostResult.Failed(
                reasonCode = "notification_security_exception",
                message = e.message
            )
        } catch (e: Exception) {
            Log.e(TAG, "Incoming call notification failed: ${e.message}", e)
            CallNotificationPostResult.Failed(
                reasonCode = "notification_post_failed",
                message = e.message
            )
        }
    }

    /**
     * Evaluate whether call notifications are allowed.
     * Returns a Blocked result when they are not, otherwise null.
     */
    private suspend fun evaluateIncomingCallNotificationEligibility(
        nm: NotificationManager
    ): CallNotificationPostResult? {
        // The gates run in a fixed order and the first failure wins; with readiness disabled and
        // notifications off, the reason is call_readiness_disabled.
        val preferences = XentropApp.instance.preferences
        if (!preferences.getKeepCallsReady()) {
            return CallNotificationPostResult.Blocked("call_readiness_disabled")
        }

        val notificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
        if (!notificationsEnabled) {
            return CallNotificationPostResult.Blocked("blocked_notifications")
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val result =
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            if (result != PackageManager.PERMISSION_GRANTED) {
                return CallNotificationPostResult.Blocked("blocked_notifications_permission")
            }
        }

        val callChannel = nm.getNotificationChannel("calls_v2")
            ?: return CallNotificationPostResult.Blocked("blocked_call_channel_missing")
        // IMPORTANCE_NONE also fails the next check, so this separate test keeps a disabled
        // channel apart from a merely quiet one. For example, a channel at IMPORTANCE_DEFAULT
        // passes here and is reported as blocked_call_channel_low_importance.
        if (callChannel.importance == NotificationManager.IMPORTANCE_NONE) {
            return CallNotificationPostResult.Blocked("blocked_call_channel")
        }

        if (callChannel.importance < NotificationManager.IMPORTANCE_HIGH) {
            return CallNotificationPostResult.Blocked("blocked_call_channel_low_importance")
        }

        return null
    }

    /**
     * Missed call notification using the shared renderer.
     */
    fun showMissedCallNotification(callerName: String) {
        // Missed calls use only the app-level and permission gates, not the readiness preference
        // or the call channel checks.
        val notificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
        if (!notificationsEnabled) {
            Log.w(TAG, "Missed call notification blocked: app notifications disabled")
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val result =
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            if (result != PackageManager.PERMISSION_GRANTED) {
                Log.w(TAG, "Missed call notification blocked: POST_NOTIFICATIONS missing")
                return
            }
        }
        val nm =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        try {
            // Every missed call posts under the same id, so a new one replaces the previous
            // missed-call notification. Only a SecurityException is caught here.
            nm.notify(NOTIFICATION_ID_MISSED, renderer.buildMissedCall(callerName))
        } catch (e: SecurityException) {
            Log.w(TAG, "Missed call notification security failure: ${e.message}")
        }
    }

    /**
     * Ongoing call notification (calling, connecting, in progress) using the shared renderer.
     */
    fun showOngoingCallNotification(call: CallManager.CallInfo, connected: Boolean) {
        // No permission check runs here; a missing POST_NOTIFICATIONS grant surfaces as the caught
        // SecurityException.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return
        val nm =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val spec = CallNotificationRenderer.CallSpec(
            callId = call.callId,
            conversationId = call.conversationId,
            contactName = call.contactName ?: "Unknown",
            isVideo = call.isVideo,
            isOutgoing = call.isOutgoing,
            avatarPath = null
        )
        try {
            // Posting under the foreground-service id updates that notification in place, so
            // repeated calls switch it between the calling and connected states.
            nm.notify(CallNotificationConstants.FOREGROUND_SERVICE, renderer.buildOngoing(spec, connected))
        } catch (e: SecurityException) {
            Log.w(TAG, "Ongoing call notification security failure: ${e.message}")
        }
    }

    /**
     * The missed-call notification (NOTIFICATION_ID_MISSED) is left in place.
     */
    fun dismissAll() {
        val nm =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(NOTIFICATION_ID_INCOMING)
        nm.cancel(2001)
    }

    /** Dismiss incoming call notification only. */
    fun dismissIncoming() {
        val nm =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(NOTIFICATION_ID_INCOMING)
    }

    /**
     * Returns false for a blank id or a duplicate start for the same id. Otherwise it returns true
     * even when sound and vibration are both disabled or fail to start.
     */
    suspend fun startRinging(callId: String): Boolean {
        if (callId.isBlank()) {
            Log.w(TAG, "Ignoring ringtone start without callId")
            return false
        }

        // The call id is claimed before the suspending preference reads, so a concurrent duplicate
        // start sees it and is skipped.
        synchronized(alertLock) {
            if (activeRingingCallId == callId) {
                Log.i(
                    TAG,
                    "Ringtone already active for callId=$callId; duplicate start skipped"
                )
                return false
            }

            // Stop any previous alert before this call takes over.
            stopRingingLocked()
            activeRingingCallId = callId
        }

        val preferences = XentropApp.instance.preferences

        // first() suspends, and during it stopRinging or a start for another call may clear or
        // replace activeRingingCallId. The re-checks below handle that.
        val soundEnabled = preferences.soundEnabled.first()
        if (soundEnabled) {
            var createdRingtone: Ringtone? = null
            try {
                val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                // getRingtone may return null, and in that case no sound plays and ringtone stays
                // null.
                createdRingtone = RingtoneManager.getRingtone(context, uri)?.also { created ->
                    created.audioAttributes = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                    created.isLooping = true
                }
                createdRingtone?.play()
            } catch (e: Exception) {
                Log.w(TAG, "Failed to play ringtone: ${e.message}")
            }

            // If the claim was lost while the ringtone was being created, this call owns the new
            // ringtone and must stop it itself, because stopRingingLocked can no longer reach it.
            synchronized(alertLock) {
                if (activeRingingCallId == callId) {
                    ringtone = createdRingtone
                } else {
                    try {
                        createdRingtone?.stop()
                    } catch (_: Exception) {
                    }
                }
            }
        }

        val vibrationEnabled = preferences.vibrationEnabled.first()
        if (vibrationEnabled) {
            var createdVibrator: Vibrator? = null
            try {
                val localVibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                    vm.defaultVibrator
                } else {
                    @Suppress("DEPRECATION")
                    context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                }
                createdVibrator = localVibrator
                localVibrator.vibrate(
                    VibrationEffect.createWaveform(longArrayOf(0, 500, 200, 500), 0)
                )
            } catch (e: Exception) {
                Log.w(TAG, "Failed to vibrate: ${e.message}")
            }

            synchronized(alertLock) {
                if (activeRingingCallId == callId) {
                    vibrator = createdVibrator
                } else {
                    try {
                        createdVibrator?.cancel()
                    } catch (_: Exception) {
                    }
                }
            }
        }

        return true
    }

    /**
     * A null callId stops unconditionally. A non-null id that differs from the ringing one is
     * ignored, so a late stop from an ended call cannot silence the next call.
     */
    fun stopRinging(callId: String? = null): Boolean {
        synchronized(alertLock) {
            val currentlyRinging = activeRingingCallId

            if (callId != null && currentlyRinging != null && currentlyRinging != callId) {
                Log.i(
                    TAG,
                    "Ignoring stale ringtone stop for callId=$callId active=$currentlyRinging"
                )
                return false
            }

            // Returns true if any alert state existed. A stop with a matching id, or with nothing
            // ringing, still clears everything.
            val hadAlert = currentlyRinging != null || ringtone != null || vibrator != null
            stopRingingLocked()
            return hadAlert
        }
    }

    /**
     * Callers must hold alertLock. Exceptions from stop and cancel are swallowed so that all three
     * fields are always cleared, even when a player is already released.
     */
    private fun stopRingingLocked() {
        try {
            ringtone?.stop()
        } catch (_: Exception) {
        }
        ringtone = null
        try {
            vibrator?.cancel()
        } catch (_: Exception) {
        }
        vibrator = null
        activeRingingCallId = null
    }

    companion object {
        private const val TAG = "CallNotifMgr"
        const val NOTIFICATION_ID_INCOMING = 3001
        const val NOTIFICATION_ID_MISSED = 3003
        const val ACTION_DECLINE = "com.miravo.xentrop.call.DECLINE"
    }
}
