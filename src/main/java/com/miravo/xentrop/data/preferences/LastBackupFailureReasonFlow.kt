package com.miravo.xentrop.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * The stored reason the last backup failed, or null when none is stored.
 */
internal class LastBackupFailureReasonFlow(
    private val source: Flow<Preferences>,
) : Flow<String?> {
    /**
     * The element type is nullable: null means no stored reason, not an error or the end of the
     * stream.
     */
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(LastBackupFailureReasonCollector(collector))
    }
}
