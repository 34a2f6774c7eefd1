package com.miravo.xentrop.ui.screens.settings

import android.app.KeyguardManager

suspend fun persistBiometricEnabled(model: SettingsViewModel, enabled: Boolean) {
    if (enabled) {
        // Refuse to arm the lock when the device has no
        // secure lock screen set up.
        val keyguard = model.app.getSystemService(KeyguardManager::class.java)
        // A null KeyguardManager counts as unsecured. Disabling skips this check entirely.
        if (keyguard == null || !keyguard.isDeviceSecure) {
            // Stores false instead of just returning, which overwrites any earlier enabled value.
            model.app.preferences.setBiometricUnlock(false)
            model._uiState.value = model._uiState.value.copy(
                biometricUnlockEnabled = false,
            )
            return
        }
    }
    model.app.preferences.setBiometricUnlock(enabled)
    model._uiState.value = model._uiState.value.copy(
        biometricUnlockEnabled = enabled,
    )
}
