package com.miravo.xentrop.ui.components.voice

import kotlinx.coroutines.CoroutineScope

/** Завершує UI-стан після зупинки запису; виконується в Main. */
internal class FinalizeStopUiStateDeferred(
    private val state: VoiceRecorderState,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Ignores the scope; only calls finalizeStopUiState on the captured state.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        state.finalizeStopUiState()
    }
}
