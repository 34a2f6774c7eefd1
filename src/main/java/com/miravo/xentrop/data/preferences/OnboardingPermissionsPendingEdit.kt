/*
 * Records whether onboarding permissions are still pending by overwriting one flag in the caller's
 * preferences.
 */
package com.miravo.xentrop.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun onboardingPermissionsPendingEdit(preferences: MutablePreferences, pending: Boolean) {
    preferences[AppPreferences.Keys.ONBOARDING_PERMISSIONS_PENDING] = pending
}
