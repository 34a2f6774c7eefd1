package com.miravo.xentrop.ui.components.voice

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Зупиняє запис у поточному контексті, потім завершує UI у Main і повертає результат stop.
 */
internal class StopRecordingSuspend(
    private val state: VoiceRecorderState,
) : suspend (CoroutineScope) -> Pair<String, Long>? {
    override suspend fun invoke(scope: CoroutineScope): Pair<String, Long>? {
        // stop() runs on the caller's dispatcher; only finalization switches to Main, and its
        // result is returned afterwards.
        val result = state.stop()
        withContext(Dispatchers.Main) {
            FinalizeStopUiStateSuspend(state).invoke(this)
        }
        return result
    }
}
