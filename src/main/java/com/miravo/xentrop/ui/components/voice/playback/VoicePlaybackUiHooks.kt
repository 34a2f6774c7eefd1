package com.miravo.xentrop.ui.components.voice.playback

import android.os.Handler

/**
 * Callbacks through which voice message playback reads and updates the UI state of one message.
 */
class VoicePlaybackUiHooks(
    val messageId: String,
    val durationHintMs: Long,
    val mainHandler: Handler,
    val setIsPreparing: (Boolean) -> Unit,
    val setContentDurationMs: (Long) -> Unit,
    val setIsPlaying: (Boolean) -> Unit,
    val setPosition: (Long) -> Unit,
    val setSpeedIndex: (Int) -> Unit,
    val setIsError: (Boolean) -> Unit,
    val setLastAppliedSpeakerRouteNull: () -> Unit,
    val applyAudioRouteIfChanged: (Boolean) -> Unit,
    val isSpeakerOn: () -> Boolean,
    val applySpeed: (Float) -> Unit,
    val getSpeedIndex: () -> Int,
    val shouldFireOnListened: () -> Boolean,
    val onListened: () -> Unit,
    val getContentDurationMs: () -> Long,
    val getPosition: () -> Long,
    val getPendingSeekToStart: () -> Boolean,
    val setPendingSeekToStart: (Boolean) -> Unit,
    val coordinatorRelease: () -> Unit
)
