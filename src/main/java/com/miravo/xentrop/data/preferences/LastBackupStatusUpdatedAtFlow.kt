package com.miravo.xentrop.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A cold [Flow] that maps [Preferences] emissions to the backup status timestamp: the last failure
 * timestamp, else the last skipped timestamp, else the last backup timestamp, else 0.
 */
internal class LastBackupStatusUpdatedAtFlow(
    private val flow: Flow<Preferences>,
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        // Priority, not recency: failure=100, skipped=200, backup=300 emits 100. A failure
        // timestamp wins until its key is removed; 0 means none of the three exists.
        flow.collect { preferences ->
            val updatedAt = preferences[AppPreferences.Keys.BACKUP_LAST_FAILURE_TIMESTAMP]
                ?: preferences[AppPreferences.Keys.BACKUP_LAST_SKIPPED_TIMESTAMP]
                ?: preferences[AppPreferences.Keys.LAST_BACKUP_TIMESTAMP]
                ?: 0L
            collector.emit(updatedAt)
        }
    }
}
