package com.miravo.xentrop.ui.media

import android.content.Context

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.service.VoiceNotePlaybackNotifier
import com.miravo.xentrop.ui.components.voice.playback.VoicePlaybackEngine

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Tracks process foreground/background state and the in-chat setting that controls
 * whether audio continues after the app leaves the UI.
 */
object ChatMediaAppLifecycleBridge {

    /**
     * Written by the setting and read from the lifecycle callback, so reads must see the latest
     * value.
     */
    @Volatile
    private var continueChatMediaInBackground: Boolean = false

    private val initLock = Any()
    private var registered = false

    /**
     * No replay and one spare slot, so tryEmit never suspends or fails; an unconsumed event is
     * replaced by the newer one.
     */
    private val _backgroundPauseEvents = MutableSharedFlow<Unit>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /**
     * One event each time chat media is paused on leaving the UI because
     * “continue in background” was off.
     */
    val chatMediaBackgroundPauseEvents: SharedFlow<Unit> = _backgroundPauseEvents.asSharedFlow()

    fun setContinueChatMediaInBackground(enabled: Boolean) {
        continueChatMediaInBackground = enabled
        // Turning off removes the notification at once; turning on refreshes it if a note is
        // playing.
        if (!enabled) {
            VoiceNotePlaybackNotifier.dismiss(XentropApp.instance)
        } else {
            VoicePlaybackEngine.refreshVoiceNoteNotificationIfPlaying()
        }
    }

    /**
     * Pause first, then emit on [chatMediaBackgroundPauseEvents].
     */
    fun pauseChatMediaForUiHidden(activityContext: Context) {
        if (!shouldPauseChatMediaOnLeave()) return
        // Application context, so the engine keeps no reference to the activity.
        val app = activityContext.applicationContext
        VoicePlaybackEngine.ensureInitialized(app)
        VoicePlaybackEngine.pauseVoiceIfPlayingForBackground()
        _backgroundPauseEvents.tryEmit(Unit)
    }

    /**
     * Idempotent. When the user has not enabled background playback and the app goes to
     * background, playback is paused.
     */
    fun ensureRegistered(appContext: Context) {
        synchronized(initLock) {
            // Set under the lock so only one observer is ever added.
            if (registered) return
            registered = true
            val app = appContext.applicationContext
            ProcessLifecycleOwner.get().lifecycle.addObserver(
                object : DefaultLifecycleObserver {
                    // Fires when the whole process leaves the foreground, not for each activity.
                    override fun onStop(owner: LifecycleOwner) {
                        if (!shouldPauseChatMediaOnLeave()) return
                        VoicePlaybackEngine.ensureInitialized(app)
                        VoicePlaybackEngine.pauseVoiceIfPlayingForBackground()
                        _backgroundPauseEvents.tryEmit(Unit)
                    }
                },
            )
        }
    }

    private fun shouldPauseChatMediaOnLeave(): Boolean = !continueChatMediaInBackground

    fun continueChatMediaInBackground(): Boolean = continueChatMediaInBackground
}
