/*
 * Stops the recording on the IO dispatcher and releases recording focus. It then passes the file
 * path and duration to onSend, or reports a too-short note and cancels.
 */
package com.miravo.xentrop.ui.components.voice

import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendRecordedVoiceNote(
    recordingFocusHandle: RecordingAudioFocusHandle,
    onSend: (String, Long) -> Unit,
    onError: (String) -> Unit,
    onCancel: () -> Unit,
    sendInFlight: AtomicBoolean,
    state: VoiceRecorderState,
    isSending: MutableState<Boolean>,
) {
    try {
        val result =
            withContext(Dispatchers.IO) {
                StopRecordingSuspend(state)(this)
            }
        recordingFocusHandle.abandon()
        // A null stop result is reported as a too-short note.
        if (result != null) {
            val (path, durationMs) = result
            onSend(path, durationMs)
        } else {
            onError("Voice note is too short")
            onCancel()
        }
    } finally {
        // Runs even if stopping throws or the coroutine is cancelled, so the in-flight flag and
        // sending state are always cleared.
        sendInFlight.set(false)
        isSending.value = false
    }
}
