/*
 * Packs every input the play/pause toggle needs into a no-argument callback that passes them on to
 * togglePlay. The booleans, longs, strings and platform services are captured once, when the
 * action is built. The mutable state holders are passed as shared references, not copied values,
 * so each call hands togglePlay the current playback, error, speed and seek state.
 */
package com.miravo.xentrop.ui.components.voice

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.view.View
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope

internal class TogglePlayAction(private val fileMissing: Boolean?,
    private val fileReady: Boolean,
    private val haptic: HapticFeedback,
    private val viewForHaptic: View,
    private val messageId: String,
    private val stopMe: () -> Unit,
    private val context: Context,
    private val scope: CoroutineScope,
    private val audioPath: String,
    private val voiceInteracted: MutableState<Boolean>,
    private val isError: MutableState<Boolean>,
    private val isPreparing: MutableState<Boolean>,
    private val isPlaying: MutableState<Boolean>,
    private val durationMs: Long,
    private val mainHandler: Handler,
    private val onListened: () -> Unit,
    private val contentDurationMs: MutableLongState,
    private val inactiveTimelineMs: MutableLongState,
    private val speedIndex: MutableIntState,
    private val lastAppliedSpeakerRoute: MutableState<Boolean?>,
    private val audioManager: AudioManager,
    private val isFromMe: Boolean,
    private val isVoiceListened: Boolean,
    private val pendingSeekToStart: MutableState<Boolean>) : () -> Unit {
    /**
     * The arguments go out by position in declaration order. Several share a type (five
     * MutableState<Boolean> and two MutableLongState), so a reordered togglePlay signature could
     * still compile but wire the wrong state.
     */
    override fun invoke() {
        togglePlay(fileMissing, fileReady, haptic, viewForHaptic, messageId, stopMe, context, scope, audioPath, voiceInteracted, isError, isPreparing, isPlaying, durationMs, mainHandler, onListened, contentDurationMs, inactiveTimelineMs, speedIndex, lastAppliedSpeakerRoute, audioManager, isFromMe, isVoiceListened, pendingSeekToStart)
    }
}
