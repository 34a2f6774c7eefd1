/*
 * Stores the status message text in a preferences edit, overwriting whatever message was saved
 * before.
 */
package com.miravo.xentrop.data.preferences

import androidx.datastore.preferences.core.MutablePreferences
import com.miravo.xentrop.data.preferences.AppPreferences.Keys

internal suspend inline fun MutablePreferences.setUserStatusMessage(status: String) {
    set(Keys.USER_STATUS_MESSAGE, status)
}
