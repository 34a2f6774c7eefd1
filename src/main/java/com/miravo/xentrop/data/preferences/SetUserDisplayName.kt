/*
 * Saves the display name into a preferences edit, storing empty strings as given.
 */
package com.miravo.xentrop.data.preferences

import androidx.datastore.preferences.core.MutablePreferences
import com.miravo.xentrop.data.preferences.AppPreferences.Keys

internal suspend inline fun MutablePreferences.setUserDisplayName(name: String) {
    set(Keys.USER_DISPLAY_NAME, name)
}
