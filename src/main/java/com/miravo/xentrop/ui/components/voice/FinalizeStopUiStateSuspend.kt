package com.miravo.xentrop.ui.components.voice

import kotlinx.coroutines.CoroutineScope

/** Завершує UI-стан після зупинки запису; виконується в Main. */
internal class FinalizeStopUiStateSuspend(
    private val state: VoiceRecorderState,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is unused; only the state's UI finalization runs.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        state.finalizeStopUiState()
    }
}
