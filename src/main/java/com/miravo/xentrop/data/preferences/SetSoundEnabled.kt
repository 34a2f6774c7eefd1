/*
 * Records the sound on/off flag in a mutable preferences edit, overwriting any earlier value.
 */
package com.miravo.xentrop.data.preferences

import androidx.datastore.preferences.core.MutablePreferences
import com.miravo.xentrop.data.preferences.AppPreferences.Keys

internal suspend inline fun MutablePreferences.setSoundEnabled(enabled: Boolean) {
    set(Keys.SOUND_ENABLED, enabled)
}
