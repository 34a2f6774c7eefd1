package com.miravo.xentrop.ui.components.voice

import android.content.Context
import android.media.AudioManager
import android.media.PlaybackParams
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.miravo.xentrop.ui.components.voice.playback.VoicePlaybackEngine
import com.miravo.xentrop.ui.components.voice.playback.VoicePlaybackUiHooks
import com.miravo.xentrop.ui.components.voice.playback.seekVoiceMs
import kotlinx.coroutines.CoroutineScope

private val PLAYBACK_SPEEDS = listOf(1.0f, 1.5f, 2.0f)

/**
 * Moves the playback position to [fraction] of [durationMs]. While dragging, seeks on the player are
 * throttled to one per 50 ms; [immediate] seeks right away.
 */
private fun applyScrub(
    durationMs: Long,
    messageId: String,
    pendingSeekToStart: MutableState<Boolean>,
    inactiveTimelineMs: MutableLongState,
    isError: MutableState<Boolean>,
    lastSeekUptimeMs: MutableLongState,
    fraction: Float,
    immediate: Boolean,
) {
    // With no known duration the scrub does nothing, and a pending seek-to-start stays in place.
    if (durationMs <= 0L) return
    // A scrub replaces any pending jump back to the start.
    pendingSeekToStart.value = false
    // For example, fraction 0.25 of 8000 ms gives 2000 ms. A fraction outside 0..1 is clamped to 0
    // or durationMs.
    val target = (fraction * durationMs).toLong().coerceIn(0L, durationMs)
    inactiveTimelineMs.longValue = target
    // The position is stored even when no player exists, so later playback can pick it up.
    VoicePlaybackEngine.recordStashedTimeline(messageId, target)
    VoicePlaybackEngine.syncActiveTimelineIfOwner(messageId, target)
    VoicePlaybackEngine
        .playerFor(messageId)
        ?.takeIf { !isError.value }
        ?.let { mp ->
            if (immediate) {
                // An immediate seek also restarts the throttle window, so a drag event that
                // arrives within 50 ms of it is skipped.
                lastSeekUptimeMs.longValue = SystemClock.uptimeMillis()
                mp.seekVoiceMs(target)
            } else {
                val now = SystemClock.uptimeMillis()
                // Drag seeks within 50 ms of the last one are dropped, but the timeline state
                // above is already set to target. The UI still follows the finger, and an
                // immediate call can land the exact final position.
                if (now - lastSeekUptimeMs.longValue < 50L) return
                lastSeekUptimeMs.longValue = now
                mp.seekVoiceMs(target)
            }
        }
}

private fun applyAudioRouteIfChanged(
    audioManager: AudioManager,
    lastAppliedSpeakerRoute: MutableState<Boolean?>,
    speakerOn: Boolean,
) {
    // The route is applied only when it changes. A null value, set by
    // clearLastAppliedSpeakerRoute, forces the next call to apply it. The value is stored before
    // the try, so a failed attempt is not retried until it is cleared.
    if (lastAppliedSpeakerRoute.value == speakerOn) return
    lastAppliedSpeakerRoute.value = speakerOn
    try {
        if (speakerOn) {
            audioManager.mode = AudioManager.MODE_NORMAL
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = true
        } else {
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = false
        }
    } catch (_: Exception) {
    }
}

private fun applySpeed(
    messageId: String,
    speed: Float,
) {
    VoicePlaybackEngine.playerFor(messageId)?.let { mp ->
        try {
            // If the player rejects the speed, the error is logged and playback continues
            // unchanged.
            mp.playbackParams = PlaybackParams().setSpeed(speed)
        } catch (e: Exception) {
            Log.e("VoiceBubble", "Speed change error", e)
        }
    }
}

private fun voiceHooks(
    messageId: String,
    durationMs: Long,
    handler: Handler,
    onEnded: () -> Unit,
    isPreparing: MutableState<Boolean>,
    contentDurationMs: MutableLongState,
    isPlaying: MutableState<Boolean>,
    inactiveTimelineMs: MutableLongState,
    speedIndex: MutableIntState,
    isError: MutableState<Boolean>,
    lastAppliedSpeakerRoute: MutableState<Boolean?>,
    audioManager: AudioManager,
    isFromMe: Boolean,
    isVoiceListened: Boolean,
    pendingSeekToStart: MutableState<Boolean>,
    stopMe: () -> Unit,
) = VoicePlaybackUiHooks(
    messageId = messageId,
    durationMs = durationMs,
    ioHandler = handler,
    setPreparing = { isPreparing.value = it },
    setContentDurationMs = { contentDurationMs.longValue = it },
    setPlaying = { isPlaying.value = it },
    setInactiveTimelineMs = {
        inactiveTimelineMs.longValue = it
        VoicePlaybackEngine.recordStashedTimeline(messageId, it)
    },
    setSpeedIndex = { speedIndex.intValue = it },
    setError = { isError.value = it },
    clearLastAppliedSpeakerRoute = { lastAppliedSpeakerRoute.value = null },
    applyAudioRouteIfChanged = { speakerOn ->
        applyAudioRouteIfChanged(audioManager, lastAppliedSpeakerRoute, speakerOn)
    },
    getPlaybackSpeeds = { PLAYBACK_SPEEDS },
    getSpeedIndex = { speedIndex.intValue },
    isIncomingVoiceUnlistenedAnchor = { !isFromMe && !isVoiceListened },
    onPlaybackEnded = onEnded,
    getContentDurationMs = { contentDurationMs.longValue },
    getTimelineMs = { VoicePlaybackEngine.timelineMsFor(messageId) },
    getPendingSeekToStart = { pendingSeekToStart.value },
    setPendingSeekToStart = { pendingSeekToStart.value = it },
    applySpeedToPlayer = { speed -> applySpeed(messageId, speed) },
    onPlaybackAttemptFailure = {
        VoicePlaybackCoordinator.release(stopMe)
    },
)

private fun cycleSpeed(speedIndex: MutableIntState, isPlaying: MutableState<Boolean>, messageId: String) {
    // The speed index cycles 0, 1, 2, 0, which gives 1.0x, 1.5x, 2.0x and then 1.0x again.
    speedIndex.intValue = (speedIndex.intValue + 1) % PLAYBACK_SPEEDS.size
    // While not playing, only the index changes.
    if (isPlaying.value) applySpeed(messageId, PLAYBACK_SPEEDS[speedIndex.intValue])
}

private fun togglePlay(
    sameMessageActive: Boolean?, canPlay: Boolean,
    haptic: HapticFeedback, view: View,
    messageId: String, stopMe: () -> Unit, context: Context, scope: CoroutineScope,
    audioSource: String, isPressed: MutableState<Boolean>, isError: MutableState<Boolean>,
    isPreparing: MutableState<Boolean>, isPlaying: MutableState<Boolean>,
    durationMs: Long, handler: Handler, onEnded: () -> Unit,
    contentDurationMs: MutableLongState, inactiveTimelineMs: MutableLongState,
    speedIndex: MutableIntState, lastAppliedSpeakerRoute: MutableState<Boolean?>,
    audioManager: android.media.AudioManager,
    isFromMe: Boolean, isVoiceListened: Boolean,
    pendingSeekToStart: MutableState<Boolean>,
) {
    // Press state is set before the guards, so the tap registers even when it is ignored.
    isPressed.value = true
    if (isError.value) return
    // Only an explicit true stops here; null or false continue.
    if (sameMessageActive == true) return
    if (!canPlay) return
    if (isPreparing.value) return
    if (isPlaying.value) {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        VoicePlaybackEngine.pausePlayback(voiceHooks(messageId, durationMs, handler, onEnded, isPreparing, contentDurationMs, isPlaying, inactiveTimelineMs, speedIndex, isError, lastAppliedSpeakerRoute, audioManager, isFromMe, isVoiceListened, pendingSeekToStart, stopMe))
    } else {
        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        VoicePlaybackCoordinator.requestPlayback(messageId, stopMe)
        // If this message already has a player, it resumes rather than preparing again.
        if (VoicePlaybackEngine.playerFor(messageId) != null) {
            VoicePlaybackEngine.resumePlayback(voiceHooks(messageId, durationMs, handler, onEnded, isPreparing, contentDurationMs, isPlaying, inactiveTimelineMs, speedIndex, isError, lastAppliedSpeakerRoute, audioManager, isFromMe, isVoiceListened, pendingSeekToStart, stopMe))
            return
        }
        // This is set before launching, so another tap returns at the isPreparing check while
        // preparation runs.
        isPreparing.value = true
        VoicePlaybackEngine.launchPrepare(
            context = context,
            scope = scope,
            audioSource = audioSource,
            hooks = voiceHooks(
                messageId = messageId,
                durationMs = durationMs,
                handler = handler,
                onEnded = onEnded,
                isPreparing = isPreparing,
                contentDurationMs = contentDurationMs,
                isPlaying = isPlaying,
                inactiveTimelineMs = inactiveTimelineMs,
                speedIndex = speedIndex,
                isError = isError,
                lastAppliedSpeakerRoute = lastAppliedSpeakerRoute,
                audioManager = audioManager,
                isFromMe = isFromMe,
                isVoiceListened = isVoiceListened,
                pendingSeekToStart = pendingSeekToStart,
                stopMe = stopMe,
            ),
        )
    }
}
