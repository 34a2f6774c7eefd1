/*
 * Backup time windows with stored string forms; an unknown string parses as AllTime. cutoffMillis
 * subtracts whole days, so Last7Days at now=1_000_000_000 gives 395_200_000, and AllTime gives
 * null for no cutoff.
 */
package com.miravo.xentrop.service.backup

enum class BackupScope(val wireName: String) {
    Last7Days("last_7_days"),
    Last30Days("last_30_days"),
    LastYear("last_year"),
    AllTime("all_time");

    fun cutoffMillis(now: Long): Long? =
        when (this) {
            Last7Days -> now - 7 * DAY_MILLIS
            Last30Days -> now - 30 * DAY_MILLIS
            LastYear -> now - 365 * DAY_MILLIS
            AllTime -> null
        }

    companion object {
        /**
         * Long arithmetic is needed: 365 days is 31_536_000_000 ms, which exceeds Int range.
         */
        private const val DAY_MILLIS = 24L * 60L * 60L * 1_000L

        fun fromWireName(value: String?): BackupScope =
            entries.firstOrNull { it.wireName == value } ?: AllTime
    }
}
