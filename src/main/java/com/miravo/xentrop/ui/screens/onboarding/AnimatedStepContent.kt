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
      // A fresh set of StepAction callbacks is built from viewModel each time a step composes.
      OnboardingStep.WELCOME -> WelcomeScreen(StepAction1(viewModel),
          StepAction2(viewModel),
          StepAction3(viewModel))
      OnboardingStep.PHONE_NUMBER -> PhoneNumberScreen(uiState.value.phoneNumber,
          uiState.value.countryCode,
          uiState.value.isLoading,
          uiState.value.error,
          StepAction10(viewModel),
          StepAction11(viewModel),
          StepAction12(viewModel),
          StepAction13(viewModel))
      OnboardingStep.ENTERPRISE_NAME -> EnterpriseNameScreen(uiState.value.displayName, uiState.value.isLoading, StepAction4(viewModel), StepAction5(viewModel), StepAction6(viewModel))
      // onScanQr comes from the caller rather than from viewModel, so QR scanning is left to
      // whoever hosts this content.
      OnboardingStep.ENTERPRISE_ACCESS -> EnterpriseAccessScreen(uiState.value.enterpriseAccessLink, uiState.value.enterpriseEnvironment, uiState.value.isLoading, uiState.value.error, StepAction7(viewModel), onScanQr, StepAction8(viewModel), StepAction9(viewModel))
      // Number shown as country code and number joined by one space, e.g. "+44" and "7700900123"
      // give "+44 7700900123".
      OnboardingStep.VERIFICATION -> VerificationScreen("${uiState.value.countryCode} ${uiState.value.phoneNumber}", uiState.value.verificationCode, uiState.value.isLoading, uiState.value.error, uiState.value.resendCountdown, StepAction14(viewModel), StepAction15(viewModel), StepAction16(viewModel))
      // StepAction19 is passed as it is, not built from viewModel.
      OnboardingStep.PROFILE_SETUP -> ProfileSetupScreen(uiState.value.displayName, uiState.value.statusMessage, uiState.value.isLoading, StepAction17(viewModel), StepAction18(viewModel), StepAction19, StepAction20(viewModel), StepAction21(viewModel), StepAction22(viewModel))
      // State fields are read into locals first so the screen call below takes plain values in its
      // parameter order.
      OnboardingStep.BACKUP_SETUP -> {
          val backupPassword = uiState.value.backupPassword
          val confirmPassword = uiState.value.backupPasswordConfirm
          val isLoading = uiState.value.isLoading
          val error = uiState.value.error
          val backupStatus = uiState.value.backupStatus
          val backupProgress = uiState.value.backupProgress
          val onPasswordChange = StepAction23(viewModel)
          val onPasswordConfirmChange = StepAction24(viewModel)
          val onUriSelected = StepAction25(viewModel)
          // Remembered so onSkip stays the same instance across recompositions of this step. It is
          // built only from showSkipBackupWarning and never from viewModel.
          val onSkip = remember { StepAction26(showSkipBackupWarning) }
          val onContinue = StepAction27(viewModel)
          BackupSetupScreen(backupPassword, confirmPassword, isLoading, error, backupStatus, backupProgress, onPasswordChange, onPasswordConfirmChange, onUriSelected, onSkip, onContinue)
      }
      OnboardingStep.NOTIFICATIONS -> NotificationsPermissionScreen(StepAction28(viewModel), StepAction29(viewModel), StepAction30(viewModel))
      OnboardingStep.CALL_PERMISSIONS -> CallsPermissionScreen(StepAction31(viewModel), StepAction32(viewModel), StepAction33(viewModel))
      OnboardingStep.BACKGROUND_RELIABILITY -> BackgroundReliabilityScreen(StepAction34(viewModel), StepAction35(viewModel), StepAction36(viewModel))
      OnboardingStep.COMPLETE -> CompleteScreen(StepAction37(viewModel))
      OnboardingStep.RESTORE_METHOD -> RestoreMethodScreen(StepAction38(viewModel),
          StepAction39(viewModel),
          StepAction40(viewModel))
      OnboardingStep.RESTORE_IMPORT -> RestoreImportScreen(uiState.value.restorePassword,
          uiState.value.isLoading,
          uiState.value.error,
          uiState.value.restoreStatus,
          uiState.value.restorePreview,
          StepAction41(viewModel),
          StepAction42(viewModel),
          StepAction43(viewModel),
          StepAction44(viewModel),
          StepAction45(viewModel))
      // The QR restore step reuses the transfer-in screen instead of having a restore screen of
      // its own.
      OnboardingStep.RESTORE_QR -> TransferInScreen(StepAction46(viewModel),
          StepAction47(viewModel))
      OnboardingStep.RESTORE_SUCCESS -> RestoreSuccessScreen(uiState.value.restoredContactCount,
          StepAction48(viewModel))
      else -> {
      }
    }
}
