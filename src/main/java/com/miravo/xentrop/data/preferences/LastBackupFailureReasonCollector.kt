package com.miravo.xentrop.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * The stored reason the last backup failed, or null when none is stored.
 */
internal class LastBackupFailureReasonCollector(
    private val downstream: FlowCollector<String?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // There is no fallback, so absence reaches downstream as null, and every snapshot emits
        // even when the reason is unchanged.
        downstream.emit(value[AppPreferences.Keys.BACKUP_LAST_FAILURE_REASON])
    }
}
