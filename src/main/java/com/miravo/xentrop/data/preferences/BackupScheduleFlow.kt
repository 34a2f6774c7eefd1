package com.miravo.xentrop.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * The auto-backup schedule as a string, `"off"` when unset.
 */
internal class BackupScheduleFlow(
    private val source: Flow<Preferences>,
) : Flow<String> {
    /**
     * Every collector re-collects source, and errors thrown by source propagate to the collector
     * unchanged.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(BackupScheduleCollector(collector))
    }
}
