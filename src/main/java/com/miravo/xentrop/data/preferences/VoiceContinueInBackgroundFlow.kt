/*
 * Turns each upstream preferences snapshot into the voice continue-in-background flag, emitting
 * false when the key is absent; equal consecutive values are not de-duplicated.
 */
package com.miravo.xentrop.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class VoiceContinueInBackgroundFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect { prefs ->
            collector.emit(prefs[AppPreferences.Keys.VOICE_CONTINUE_IN_BACKGROUND] ?: false)
        }
    }
}
