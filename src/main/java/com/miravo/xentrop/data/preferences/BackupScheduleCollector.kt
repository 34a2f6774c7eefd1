package com.miravo.xentrop.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * The auto-backup schedule as a string, `"off"` when unset.
 */
internal class BackupScheduleCollector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Only an absent key falls back to "off"; any stored string passes through as it is.
        downstream.emit(value[AppPreferences.Keys.BACKUP_SCHEDULE] ?: "off")
    }
}
