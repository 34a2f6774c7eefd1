/*
 * Lists the onboarding steps, and AnimatedStepContent gives each constant its screen; the
 * constants after COMPLETE form the restore flow.
 */
package com.miravo.xentrop.ui.screens.onboarding

enum class OnboardingStep {

  WELCOME,
  PHONE_NUMBER,
  VERIFICATION,
  PROFILE_SETUP,
  ENTERPRISE_NAME,
  ENTERPRISE_ACCESS,
  BACKUP_SETUP,
  NOTIFICATIONS,
  CALL_PERMISSIONS,
  BACKGROUND_RELIABILITY,
  COMPLETE,
  // Restore flow steps
  RESTORE_METHOD,
  RESTORE_IMPORT,
  RESTORE_QR,
  RESTORE_SUCCESS,


}
