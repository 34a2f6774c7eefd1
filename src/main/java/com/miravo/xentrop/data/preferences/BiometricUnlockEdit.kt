/*
 * Overwrites the biometric unlock flag in the caller's mutable preferences, replacing any earlier
 * value.
 */
package com.miravo.xentrop.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun biometricUnlockEdit(preferences: MutablePreferences, enabled: Boolean) {
    preferences[AppPreferences.Keys.BIOMETRIC_UNLOCK] = enabled
}
