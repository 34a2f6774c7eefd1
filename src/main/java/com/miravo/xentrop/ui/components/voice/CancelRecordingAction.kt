/*
 * Cancels the current recorder, drops audio focus, then reports a fixed message through onError
 * before calling onCancel. Because the callbacks are read from State at call time, the latest
 * lambdas are used.
 */
package com.miravo.xentrop.ui.components.voice

import androidx.compose.runtime.State

/** Скасовує запис, звільняє аудіофокус і повідомляє про зупинку через колбеки. */
internal class CancelRecordingAction(
    private val stateRef: State<VoiceRecorderState>,
    private val recordingFocusHandle: RecordingAudioFocusHandle,
    private val onErrorState: State<(String) -> Unit>,
    private val onCancelState: State<() -> Unit>,
) : () -> Unit {
    override fun invoke() {
        stateRef.value.cancel()
        recordingFocusHandle.abandon()
        onErrorState.value("Recording stopped")
        onCancelState.value()
    }
}
