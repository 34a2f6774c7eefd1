package com.miravo.xentrop.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A cold [Flow] that maps [Preferences] emissions to the effective relay URL,
 * falling back to a default when no value has been stored.
 */
internal class RelayUrlFlow(
    private val flow: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // The default applies only when the key is absent; any stored value is emitted unchanged,
        // without validation.
        flow.collect { preferences ->
            collector.emit(preferences[AppPreferences.Keys.RELAY_URL] ?: "https://relay.example")
        }
    }
}
