package com.miravo.xentrop.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A cold [Flow] that maps [Preferences] emissions to the stored user display name,
 * or null if no value has been stored.
 */
internal class UserDisplayNameFlow(
    private val flow: Flow<Preferences>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Emits on every upstream change, including unrelated keys, so the same name may repeat;
        // an absent key emits null.
        flow.collect { preferences ->
            collector.emit(preferences[AppPreferences.Keys.USER_DISPLAY_NAME])
        }
    }
}
