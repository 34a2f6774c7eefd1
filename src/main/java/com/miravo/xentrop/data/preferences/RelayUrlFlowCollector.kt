/*
 * Emits the relay URL from each preferences snapshot it receives to the wrapped string collector.
 */
package com.miravo.xentrop.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.miravo.xentrop.data.preferences.AppPreferences.Keys

import kotlinx.coroutines.flow.FlowCollector

class RelayUrlFlowCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val raw = value[Keys.RELAY_URL]
        // Falls back to the fixed default while the key is unset.
        val url = raw ?: "https://relay.example"
        collector.emit(url)
    }
}
