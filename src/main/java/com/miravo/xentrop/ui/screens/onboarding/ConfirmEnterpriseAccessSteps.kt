/*
 * Applies the environment payload first, then marks the account origin as environment, generates
 * an identity and saves the trimmed display name and untrimmed status message.
 */
package com.miravo.xentrop.ui.screens.onboarding

import com.miravo.xentrop.service.EnvironmentPayload

private suspend fun OnboardingViewModel.confirmEnterpriseAccessSteps(
    payload: EnvironmentPayload,
    s: OnboardingUiState
) {
    environmentProvisioningService.applyEnvironment(payload)
    app.preferences.setAccountOrigin("environment")
    app.cryptoManager.generateIdentity()
    app.preferences.setUserDisplayName(s.displayName.trim())
    app.preferences.setUserStatusMessage(s.statusMessage)
}
