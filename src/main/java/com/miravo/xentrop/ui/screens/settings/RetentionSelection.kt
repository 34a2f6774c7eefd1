package com.miravo.xentrop.ui.screens.settings

import com.miravo.xentrop.service.backup.BackupRetention

/** Click handler of a retention picker row: reports [retention] to [onSelect]. */
internal class RetentionSelection(
    private val onSelect: (BackupRetention) -> Unit,
    private val retention: BackupRetention
) : () -> Unit {
    /**
     * Each picker row gets its own handler bound to one retention.
     */
    override fun invoke() = onSelect(retention)
}
