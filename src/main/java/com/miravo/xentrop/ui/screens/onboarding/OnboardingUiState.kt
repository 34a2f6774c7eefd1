/*
 * Holds the whole onboarding screen state as one immutable value covering phone verification,
 * profile details, enterprise setup, backup and restore, permissions and completion. Because every
 * property is a val, any change means building a new instance, usually with the data class copy
 * function.
 */
package com.miravo.xentrop.ui.screens.onboarding

import com.google.firebase.auth.PhoneAuthProvider
import com.miravo.xentrop.service.EnvironmentPayload

/**
 * The defaults describe a fresh start: the WELCOME step, not loading, no error, country code +91,
 * status "Available", empty text fields, zero counts, false flags and null verification,
 * enterprise and restore values.
 */
data class OnboardingUiState(
    val step: OnboardingStep = OnboardingStep.WELCOME,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val phoneNumber: String = "",
    val countryCode: String = "+91",
    val verificationCode: String = "",
    val isCodeSent: Boolean = false,
    val resendCountdown: Int = 0,
    val canResend: Boolean = false,
    val firebaseVerificationId: String? = null,
    val resendToken: PhoneAuthProvider.ForceResendingToken? = null,
    val displayName: String = "",
    val statusMessage: String = "Available",
    val profilePhotoUri: String? = null,
    // Enterprise
    val isEnterpriseOnboarding: Boolean = false,
    val enterpriseAccessLink: String = "",
    val enterpriseEnvironment: EnvironmentPayload? = null,
    // Backup & Restore
    val backupPassword: String = "",
    val backupPasswordConfirm: String = "",
    val progressMessage: String = "",
    val progressFraction: Float? = null,
    val restoreMethod: RestoreMethod? = null,
    val restorePassword: String = "",
    val infoMessage: String = "",
    val restorePreview: OnboardingRestorePreview? = null,
    val restoredContactCount: Int = 0,
    // Permissions
    val notificationsEnabled: Boolean = false,
    val keepCallsReady: Boolean = false,
    // Completion
    val onboardingComplete: Boolean = false
)
