/*
 * Records a failed backup: stores the reason and the current time and raises the retry count,
 * treating a missing count as 0, so the first failure stores 1.
 */
package com.miravo.xentrop.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.applyBackupFailure(reason: String, nextAttemptAt: Long?) {
    set(AppPreferences.Keys.BACKUP_LAST_FAILURE_REASON, reason)
    set(AppPreferences.Keys.BACKUP_LAST_FAILURE_TIMESTAMP, System.currentTimeMillis())
    set(AppPreferences.Keys.BACKUP_RETRY_COUNT, (get(AppPreferences.Keys.BACKUP_RETRY_COUNT) ?: 0) + 1)
    // Drops any skip record so a stale skip does not sit beside this failure.
    remove(AppPreferences.Keys.BACKUP_LAST_SKIPPED_REASON)
    remove(AppPreferences.Keys.BACKUP_LAST_SKIPPED_TIMESTAMP)
    if (nextAttemptAt != null) {
        set(AppPreferences.Keys.BACKUP_NEXT_ATTEMPT_TIMESTAMP, nextAttemptAt)
    } else {
        remove(AppPreferences.Keys.BACKUP_NEXT_ATTEMPT_TIMESTAMP)
    }
}
