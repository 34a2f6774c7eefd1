/*
 * Stores the given flag under the backup allow-scheduled-password key, replacing any earlier
 * value.
 */
package com.miravo.xentrop.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.applyBackupAllowScheduledPassword(allow: Boolean) {
    set(AppPreferences.Keys.BACKUP_ALLOW_SCHEDULED_PASSWORD, allow)
}
