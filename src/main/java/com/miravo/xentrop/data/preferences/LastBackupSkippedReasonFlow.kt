package com.miravo.xentrop.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A cold [Flow] that maps [Preferences] emissions to the stored reason the last backup was skipped,
 * or null if no value has been stored.
 */
internal class LastBackupSkippedReasonFlow(
    private val flow: Flow<Preferences>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // One emission per upstream Preferences, repeating the same reason when other keys change;
        // null means the key is absent.
        flow.collect { preferences ->
            collector.emit(preferences[AppPreferences.Keys.BACKUP_LAST_SKIPPED_REASON])
        }
    }
}
