/*
 * Maps each OnboardingStep to its screen, as the content lambda of an AnimatedContent. For every
 * step it reads the fields that screen needs from uiState.value and wraps viewModel in small
 * callback objects. Input goes from the screen to a callback to OnboardingViewModel, and changed
 * state comes back through uiState to recompose the shown step. onScanQr is the only callback
 * supplied from outside, and only the enterprise access step receives it. showSkipBackupWarning is
 * shared with the skip-backup dialog buttons, which clear it; here only the backup step's skip
 * action is built from it.
 */
package com.miravo.xentrop.ui.screens.onboarding

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.miravo.xentrop.ui.screens.onboarding.screens.BackgroundReliabilityScreen
import com.miravo.xentrop.ui.screens.onboarding.screens.BackupSetupScreen
import com.miravo.xentrop.ui.screens.onboarding.screens.CallsPermissionScreen
import com.miravo.xentrop.ui.screens.onboarding.screens.CompleteScreen
import com.miravo.xentrop.ui.screens.onboarding.screens.EnterpriseAccessScreen
import com.miravo.xentrop.ui.screens.onboarding.screens.EnterpriseNameScreen
import com.miravo.xentrop.ui.screens.onboarding.screens.NotificationsPermissionScreen
import com.miravo.xentrop.ui.screens.onboarding.screens.PhoneNumberScreen
import com.miravo.xentrop.ui.screens.onboarding.screens.ProfileSetupScreen
import com.miravo.xentrop.ui.screens.onboarding.screens.RestoreImportScreen
import com.miravo.xentrop.ui.screens.onboarding.screens.RestoreMethodScreen
import com.miravo.xentrop.ui.screens.onboarding.screens.RestoreSuccessScreen
import com.miravo.xentrop.ui.screens.onboarding.screens.VerificationScreen
import com.miravo.xentrop.ui.screens.onboarding.screens.WelcomeScreen
import com.miravo.xentrop.ui.screens.transfer.TransferInScreen

// Content shown for each onboarding step inside AnimatedContent
internal fun AnimatedStepContent(onScanQr: () -> Unit, viewModel: OnboardingViewModel, uiState: State<OnboardingUiState>, showSkipBackupWarning: MutableState<Boolean>): @Composable AnimatedContentScope.(OnboardingStep) -> Unit = { targetStep ->
    when (targetStep) {
      // A fresh set of step callbacks is built from viewModel each time a step composes.
      OnboardingStep.WELCOME -> WelcomeScreen(OnboardingScreenStartPublicOnboarding(viewModel),
          OnboardingScreenStartEnterpriseOnboarding(viewModel),
          StartRestore(viewModel))
      // Reading uiState.value inside this composable lambda subscribes it to that state, so the
      // shown step recomposes whenever the onboarding state changes.
      OnboardingStep.PHONE_NUMBER -> PhoneNumberScreen(uiState.value.phoneNumber,
          uiState.value.countryCode,
          uiState.value.isLoading,
          uiState.value.errorMessage,
          OnboardingScreenUpdatePhoneNumber(viewModel),
          OnboardingScreenUpdateCountryCode(viewModel),
          OnboardingScreenSendVerificationCode(viewModel),
          BackFromPhoneNumber(viewModel))
      // displayName is the same field the profile setup step edits; back here uses the generic
      // PreviousStep rather than a step-specific back callback.
      OnboardingStep.ENTERPRISE_NAME -> EnterpriseNameScreen(uiState.value.displayName, uiState.value.isLoading, UpdateDisplayName(viewModel), ContinueEnterpriseName(viewModel), PreviousStep(viewModel))
      // onScanQr is passed through unchanged, so the scan action comes from the caller while a
      // typed link goes to viewModel.
      OnboardingStep.ENTERPRISE_ACCESS -> EnterpriseAccessScreen(uiState.value.enterpriseAccessLink, uiState.value.enterpriseEnvironment, uiState.value.isLoading, uiState.value.errorMessage, UpdateEnterpriseAccessLink(viewModel), onScanQr, ConfirmEnterpriseAccess(viewModel), BackFromEnterpriseAccess(viewModel))
      // The shown number joins country code and local number with one space, e.g. "+1" and
      // "5550100" give "+1 5550100".
      OnboardingStep.VERIFICATION -> VerificationScreen("${uiState.value.countryCode} ${uiState.value.phoneNumber}", uiState.value.verificationCode, uiState.value.isLoading, uiState.value.errorMessage, uiState.value.resendCountdown, OnboardingScreenUpdateVerificationCode(viewModel), OnboardingScreenResendCode(viewModel), BackFromVerification(viewModel))
      // ProfilePhotoClickNoOp is passed as it is, not built from viewModel.
      OnboardingStep.PROFILE_SETUP -> ProfileSetupScreen(uiState.value.displayName, uiState.value.statusMessage, uiState.value.isLoading, OnboardingScreenUpdateDisplayName(viewModel), OnboardingScreenUpdateStatusMessage(viewModel), ProfilePhotoClickNoOp, OnboardingScreenSaveProfilePhoto(viewModel), BackFromProfileSetup(viewModel), OnboardingScreenSaveProfile(viewModel))
      // Skipping is not sent to viewModel from this step; viewModel.skipBackup is called from
      // ConfirmSkipBackup.
      OnboardingStep.BACKUP_SETUP -> {
          val backupPassword = uiState.value.backupPassword
          val confirmPassword = uiState.value.backupPasswordConfirm
          val isLoading = uiState.value.isLoading
          val error = uiState.value.errorMessage
          // The generic progressMessage and progressFraction fields supply the backup status text
          // and progress value.
          val backupStatus = uiState.value.progressMessage
          val backupProgress = uiState.value.progressFraction
          val onPasswordChange = OnboardingScreenUpdateBackupPassword(viewModel)
          val onPasswordConfirmChange = OnboardingScreenUpdateBackupPasswordConfirm(viewModel)
          val onUriSelected = OnboardingScreenCreateBackup(viewModel)
          // remember keeps one skip action for as long as this step stays composed, while the
          // other callbacks here are rebuilt on every recomposition.
          val onSkip = remember { OnboardingScreenShowSkipBackupWarning(showSkipBackupWarning) }
          val onBack = BackFromBackupSetup(viewModel)
          BackupSetupScreen(backupPassword, confirmPassword, isLoading, error, backupStatus, backupProgress, onPasswordChange, onPasswordConfirmChange, onUriSelected, onSkip, onBack)
      }
      // This step and the next two read no state; each gets only a proceed, a skip and a back
      // callback.
      OnboardingStep.NOTIFICATIONS -> NotificationsPermissionScreen(OnboardingScreenNotificationsPermissionResult(viewModel), SkipNotifications(viewModel), BackFromNotifications(viewModel))
      OnboardingStep.CALL_PERMISSIONS -> CallsPermissionScreen(CallPermissionsGranted(viewModel), SkipCallPermissions(viewModel), BackFromCallPermissions(viewModel))
      OnboardingStep.BACKGROUND_RELIABILITY -> BackgroundReliabilityScreen(ContinueReliabilityMode(viewModel), SkipBackgroundReliability(viewModel), BackFromBackgroundReliability(viewModel))
      // The completion step gets a single callback and no back action.
      OnboardingStep.COMPLETE -> CompleteScreen(CompleteOnboarding(viewModel))
      OnboardingStep.RESTORE_METHOD -> RestoreMethodScreen(SelectImportFileMethod(viewModel),
          SelectQrTransferMethod(viewModel),
          GoToWelcomeStep(viewModel))
      // The import step shows both errorMessage and infoMessage alongside restorePreview, and its
      // back action is GoToRestoreMethodStep.
      OnboardingStep.RESTORE_IMPORT -> RestoreImportScreen(uiState.value.restorePassword,
          uiState.value.isLoading,
          uiState.value.errorMessage,
          uiState.value.infoMessage,
          uiState.value.restorePreview,
          UpdateRestorePassword(viewModel),
          ImportBackupFromUri(viewModel),
          ConfirmRestoreBackup(viewModel),
          CancelRestorePreview(viewModel),
          GoToRestoreMethodStep(viewModel))
      // The QR restore step reuses TransferInScreen from the transfer package and reads no
      // onboarding state.
      OnboardingStep.RESTORE_QR -> TransferInScreen(CompleteRestoreAndLaunch(viewModel),
          BackFromRestoreQr(viewModel))
      // restoredContactCount is the only state shown, and continuing is the only action.
      OnboardingStep.RESTORE_SUCCESS -> RestoreSuccessScreen(uiState.value.restoredContactCount,
          ContinueFromRestoreSuccess(viewModel))
      else -> {
      }
    }
}
