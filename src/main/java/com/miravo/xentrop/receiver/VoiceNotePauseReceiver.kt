/*
 * Pauses active voice playback when its notification's pause action is tapped, whatever the intent
 * holds.
 */
package com.miravo.xentrop.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.miravo.xentrop.ui.components.voice.playback.VoicePlaybackEngine

/**
 * Handles pause taps on the voice playback notification.
 */
class VoiceNotePauseReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // Called before the pause so the engine is set up with the application context.
        VoicePlaybackEngine.ensureInitialized(context.applicationContext)
        VoicePlaybackEngine.pauseActiveVoiceFromNotification()
    }
}
