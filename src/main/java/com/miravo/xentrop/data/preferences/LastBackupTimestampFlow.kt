package com.miravo.xentrop.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A cold [Flow] that maps [Preferences] emissions to the last-backup timestamp,
 * defaulting to 0 if no backup has been recorded.
 */
internal class LastBackupTimestampFlow(
    private val flow: Flow<Preferences>,
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        // A missing key yields 0, so a stored 0 cannot be told apart from no recorded backup.
        flow.collect { preferences ->
            collector.emit(preferences[AppPreferences.Keys.LAST_BACKUP_TIMESTAMP] ?: 0L)
        }
    }
}
