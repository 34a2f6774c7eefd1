/*
 * Shows or removes an ongoing notification while a voice note plays. update posts it only when
 * ChatMediaAppLifecycleBridge allows chat media to continue in the background, and otherwise
 * dismisses it. Tapping the notification opens MainActivity, and its single action broadcasts to
 * VoiceNotePauseReceiver. Both methods share one fixed notification ID, so each update replaces
 * the previous notification and dismiss removes it.
 */
package com.miravo.xentrop.service

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.miravo.xentrop.R
import com.miravo.xentrop.receiver.VoiceNotePauseReceiver
import com.miravo.xentrop.ui.MainActivity
import com.miravo.xentrop.ui.media.ChatMediaAppLifecycleBridge

object VoiceNotePlaybackNotifier {
    private const val NOTIFICATION_ID = 4102

    fun update(context: Context) {
        if (!ChatMediaAppLifecycleBridge.continueChatMediaInBackground()) {
            dismiss(context)
            return
        }
        val app = context.applicationContext
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Request code 1 and the explicit receiver intent identify this PendingIntent.
        // FLAG_UPDATE_CURRENT reuses a matching one, and FLAG_IMMUTABLE stops others from altering
        // it.
        val pi = android.app.PendingIntent.getBroadcast(
            app,
            1,
            Intent(app, VoiceNotePauseReceiver::class.java),
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE,
        )

        val openApp = android.app.PendingIntent.getActivity(
            app,
            2,
            Intent(app, MainActivity::class.java).addFlags(android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP),
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE,
        )

        // Ongoing keeps it from being swiped away, and alerting only once at low priority keeps
        // repeated updates quiet.
        val n = NotificationCompat.Builder(app, "voice_note_playback")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(app.getString(R.string.voice_note_playback_notification_title))
            .setContentText(app.getString(R.string.voice_note_playback_notification_text))
            .setContentIntent(openApp)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
            .addAction(0, app.getString(R.string.voice_note_playback_notification_pause), pi)
            .build()
        nm.notify(NOTIFICATION_ID, n)
    }

    fun dismiss(context: Context) {
        val app = context.applicationContext
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(NOTIFICATION_ID)
    }
}
