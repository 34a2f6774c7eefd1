package com.miravo.xentrop.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Backup retention, as a `keep_last_<n>` key; defaults to "keep_last_3" when unset.
 */
internal class BackupRetentionFlow(
    private val source: Flow<Preferences>,
) : Flow<String> {
    /**
     * Each collect starts its own collection of source; nothing is shared or cached between
     * collectors.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(BackupRetentionCollector(collector))
    }
}
