package com.miravo.xentrop.ui.screens.onboarding

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState

/**
 * One step inside the onboarding AnimatedContent: the step's screen from AnimatedStepContent, fed
 * with the latest state and with the skip-backup warning raised through onShowSkipBackupWarning.
 */
@Composable
internal fun AnimatedContentScope.OnboardingTransitionContent(
    targetStep: OnboardingStep,
    uiState: OnboardingUiState,
    viewModel: OnboardingViewModel,
    onScanQr: () -> Unit,
    onShowSkipBackupWarning: () -> Unit
) {
    val currentUiState = rememberUpdatedState(uiState)
    val currentOnShowSkipBackupWarning by rememberUpdatedState(onShowSkipBackupWarning)
    val showSkipBackupWarning = remember {
        SkipBackupWarningFlag(onShow = { currentOnShowSkipBackupWarning() }, onHide = {})
    }
    AnimatedStepContent(onScanQr, viewModel, currentUiState, showSkipBackupWarning)(this, targetStep)
}
