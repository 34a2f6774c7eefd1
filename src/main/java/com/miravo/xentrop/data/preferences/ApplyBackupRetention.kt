/*
 * Stores the given string as the backup retention setting, without any validation.
 */
package com.miravo.xentrop.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.applyBackupRetention(retention: String) {
    set(AppPreferences.Keys.BACKUP_RETENTION, retention)
}
