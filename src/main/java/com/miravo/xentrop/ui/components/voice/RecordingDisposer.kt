/*
 * Cleanup for a DisposableEffect: it always abandons focus, and it cancels the recorder only if it
 * is still recording.
 */
package com.miravo.xentrop.ui.components.voice

import androidx.compose.runtime.DisposableEffectResult

/** DisposableEffect onDispose: звільняє аудіофокус і скасовує незавершений запис. */
internal class RecordingDisposer(
    private val recordingFocusHandle: RecordingAudioFocusHandle,
    private val state: VoiceRecorderState,
) : DisposableEffectResult {
    override fun dispose() {
        recordingFocusHandle.abandon()
        if (state.isRecording) state.cancel()
    }
}
