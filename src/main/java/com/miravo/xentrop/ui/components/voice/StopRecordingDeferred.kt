/*
 * Stops the recorder in the caller's context, then switches to Main to finalize the UI state. Only
 * after that does it return stop's result, which may be null.
 */
package com.miravo.xentrop.ui.components.voice

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class StopRecordingDeferred(
    private val state: VoiceRecorderState,
) : suspend (CoroutineScope) -> Pair<String, Long>? {
    override suspend fun invoke(scope: CoroutineScope): Pair<String, Long>? {
        val result = state.stop()
        withContext(Dispatchers.Main) {
            FinalizeStopUiStateDeferred(state).invoke(this)
        }
        return result
    }
}
