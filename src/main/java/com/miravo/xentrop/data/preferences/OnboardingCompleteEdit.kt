/*
 * Marks onboarding complete or not by overwriting one flag in the caller's mutable preferences.
 */
package com.miravo.xentrop.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun onboardingCompleteEdit(preferences: MutablePreferences, complete: Boolean) {
    preferences[AppPreferences.Keys.ONBOARDING_COMPLETE] = complete
}
