/*
 * Backup frequency options with stored string forms; an unknown or null string parses as Never.
 */
package com.miravo.xentrop.service.backup

enum class BackupSchedule(val wireName: String) {
    Never("never"),
    Daily("daily"),
    Weekly("weekly"),
    Monthly("monthly");

    companion object {
        fun fromWireName(value: String?): BackupSchedule =
            entries.firstOrNull { it.wireName == value } ?: Never
    }
}
