/*
 * Writes the given string as the account origin, replacing any earlier value.
 */
package com.miravo.xentrop.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.applyAccountOrigin(normalized: String) {
    set(AppPreferences.Keys.ACCOUNT_ORIGIN, normalized)
}
