/*
 * Writes the country code unchanged into a preferences edit, replacing any stored value.
 */
package com.miravo.xentrop.data.preferences

import androidx.datastore.preferences.core.MutablePreferences
import com.miravo.xentrop.data.preferences.AppPreferences.Keys

internal suspend inline fun MutablePreferences.setUserCountryCode(code: String) {
    set(Keys.USER_COUNTRY_CODE, code)
}
