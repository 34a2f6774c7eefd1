package com.miravo.xentrop.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Transform a Flow<Preferences> to a Flow<Boolean> for a single key.
 */
internal class BiometricUnlockCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key reads as false, so biometric unlock stays off until it is stored.
        downstream.emit(value[AppPreferences.Keys.BIOMETRIC_UNLOCK] ?: false)
    }
}
