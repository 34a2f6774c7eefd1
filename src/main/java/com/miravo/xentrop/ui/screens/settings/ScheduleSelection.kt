package com.miravo.xentrop.ui.screens.settings

import com.miravo.xentrop.service.backup.BackupSchedule

/** Click handler of a schedule picker row: reports [schedule] to [onSelect]. */
internal class ScheduleSelection(
    private val onSelect: (BackupSchedule) -> Unit,
    private val schedule: BackupSchedule
) : () -> Unit {
    /**
     * Each picker row gets its own handler bound to one schedule.
     */
    override fun invoke() = onSelect(schedule)
}
