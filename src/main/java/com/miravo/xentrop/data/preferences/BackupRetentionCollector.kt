package com.miravo.xentrop.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Backup retention, as a `keep_last_<n>` key; defaults to "keep_last_3" when unset.
 */
internal class BackupRetentionCollector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // One value is emitted per preferences snapshot with no de-duplication, so changes to
        // unrelated keys re-emit the same retention.
        downstream.emit(value[AppPreferences.Keys.BACKUP_RETENTION] ?: "keep_last_3")
    }
}
