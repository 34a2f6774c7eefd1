/*
 * Records a skipped backup with its reason and the current time, then clears the failure fields
 * and next attempt time, leaving the retry count unchanged.
 */
package com.miravo.xentrop.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.applyBackupSkipped(reason: String) {
    set(AppPreferences.Keys.BACKUP_LAST_SKIPPED_REASON, reason)
    set(AppPreferences.Keys.BACKUP_LAST_SKIPPED_TIMESTAMP, System.currentTimeMillis())
    remove(AppPreferences.Keys.BACKUP_LAST_FAILURE_REASON)
    remove(AppPreferences.Keys.BACKUP_LAST_FAILURE_TIMESTAMP)
    remove(AppPreferences.Keys.BACKUP_NEXT_ATTEMPT_TIMESTAMP)
}
