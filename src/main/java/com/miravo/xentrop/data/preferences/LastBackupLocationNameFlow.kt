package com.miravo.xentrop.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A cold [Flow] that maps [Preferences] emissions to the stored last backup location name,
 * or null if no value has been stored.
 */
internal class LastBackupLocationNameFlow(
    private val flow: Flow<Preferences>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Emits once per upstream emission, even when this key is unchanged; an absent key emits
        // null, not nothing.
        flow.collect { preferences ->
            collector.emit(preferences[AppPreferences.Keys.LAST_BACKUP_LOCATION_NAME])
        }
    }
}
