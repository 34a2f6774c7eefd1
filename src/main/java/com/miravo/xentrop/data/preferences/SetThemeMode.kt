/*
 * Stores the theme mode string as given in a preferences edit, without validating it.
 */
package com.miravo.xentrop.data.preferences

import androidx.datastore.preferences.core.MutablePreferences
import com.miravo.xentrop.data.preferences.AppPreferences.Keys

internal suspend inline fun MutablePreferences.setThemeMode(mode: String) {
    set(Keys.THEME_MODE, mode)
}
