package com.miravo.xentrop.ui.screens.onboarding

import android.app.Activity
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.collectAsState
import com.miravo.xentrop.ui.theme.XentropDarkTheme

// All onboarding steps in order for progress tracking
private val MAIN_STEPS = listOf(
    OnboardingStep.WELCOME,
    OnboardingStep.PHONE_NUMBER,
    OnboardingStep.VERIFICATION,
    OnboardingStep.PROFILE_SETUP,
    OnboardingStep.BACKUP_SETUP,
    OnboardingStep.NOTIFICATIONS,
    OnboardingStep.CALL_PERMISSIONS,
    OnboardingStep.BACKGROUND_RELIABILITY,
    OnboardingStep.COMPLETE
)

// Enterprise onboarding steps for progress tracking
private val ENTERPRISE_STEPS = listOf(
    OnboardingStep.WELCOME,
    OnboardingStep.ENTERPRISE_NAME,
    OnboardingStep.ENTERPRISE_ACCESS,
    OnboardingStep.BACKUP_SETUP,
    OnboardingStep.NOTIFICATIONS,
    OnboardingStep.CALL_PERMISSIONS,
    OnboardingStep.BACKGROUND_RELIABILITY,
    OnboardingStep.COMPLETE
)

// Restore steps for progress tracking
private val RESTORE_STEPS = listOf(
    OnboardingStep.RESTORE_METHOD,
    OnboardingStep.RESTORE_IMPORT,
    OnboardingStep.RESTORE_QR,
    OnboardingStep.RESTORE_SUCCESS
)

/**
 * Main onboarding screen that orchestrates all onboarding steps.
 * Features:
 * - Fullscreen layout for all steps
 * - Animated transitions between steps
 * - Progress indicator (subtle)
 */
@Composable
fun OnboardingScreen(
    onComplete: () -> Unit,
    onScanQr: () -> Unit = {},
    scannedQrData: String? = null,
    onScannedQrHandled: () -> Unit = {},
    viewModel: OnboardingViewModel = viewModel()
) {
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // This uses remember rather than rememberSaveable, so the open dialog is lost if the activity
    // is recreated.
    var showSkipBackupWarning by remember { mutableStateOf(false) }
    
    // Set activity reference on the ViewModel
    LaunchedEffect(Unit) {
        (context as? Activity)?.let { viewModel.setActivity(it) }
    }
    
    // Handle completion
    LaunchedEffect(uiState.onboardingComplete) {
        // The effect also runs on first composition while onboardingComplete is still false, so it
        // must check the flag before calling onComplete.
        if (uiState.onboardingComplete) {
            onComplete()
        }
    }
    
    // Handle QR scan result - apply to UI state in ViewModel
    LaunchedEffect(scannedQrData) {
        // A scan that arrives on any other step is neither applied nor acknowledged, and it is not
        // rechecked when the step changes, because this effect is keyed only on scannedQrData.
        if (!scannedQrData.isNullOrBlank() && uiState.step == OnboardingStep.ENTERPRISE_ACCESS) {
            viewModel.updateEnterpriseAccessLink(scannedQrData)
            onScannedQrHandled()
        }
    }
    
    // Calculate progress based on current step (handle both main onboarding and restore flow)
    val mainStepIndex = MAIN_STEPS.indexOf(uiState.step)
    // indexOf yields -1 for a step not in the list, so the `in indices` checks below mean "step
    // belongs to this flow".
    val enterpriseStepIndex = ENTERPRISE_STEPS.indexOf(uiState.step)
    val restoreStepIndex = RESTORE_STEPS.indexOf(uiState.step)
    
    // Show progress for main onboarding, enterprise onboarding, or restore flow
    val showProgress = (mainStepIndex in MAIN_STEPS.indices && uiState.step != OnboardingStep.COMPLETE) ||
        (enterpriseStepIndex in ENTERPRISE_STEPS.indices && uiState.step != OnboardingStep.COMPLETE) ||
        (restoreStepIndex in RESTORE_STEPS.indices && uiState.step != OnboardingStep.RESTORE_SUCCESS)
    
    // Enterprise comes first because shared steps sit at different positions in the two lists.
    // BACKUP_SETUP gives 5/9 ≈ 0.56 in MAIN_STEPS but 4/8 = 0.5 in ENTERPRISE_STEPS.
    val progress = when {
        uiState.isEnterpriseOnboarding && enterpriseStepIndex in ENTERPRISE_STEPS.indices -> 
            (enterpriseStepIndex + 1).toFloat() / ENTERPRISE_STEPS.size
        mainStepIndex in MAIN_STEPS.indices -> 
            (mainStepIndex + 1).toFloat() / MAIN_STEPS.size
        // Restore steps map to quarters, so RESTORE_QR at index 2 shows 3/4 = 0.75.
        restoreStepIndex in RESTORE_STEPS.indices -> 
            (restoreStepIndex + 1).toFloat() / RESTORE_STEPS.size
        else -> 0f
    }
    
    // Use consistent dark theme for onboarding
    XentropDarkTheme {
        // The step content takes weight 1f, so it fills whatever height the 2dp bar leaves.
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            // Progress indicator (subtle, thin line at top)
            if (showProgress) {
                // The bar appears only for steps in one of the three lists, and never on COMPLETE
                // or RESTORE_SUCCESS.
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(2.dp),
                    color = MaterialTheme.colorScheme.primary,
                    trackColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.1f)
                )
            }
            
            // Fullscreen step content with animated transitions
            AnimatedContent(
                targetState = uiState.step,
                modifier = Modifier.weight(1f),
                transitionSpec = OnboardingScreenContentTransform,
                label = "onboarding_transition"
            ) { targetStep ->
                OnboardingTransitionContent(
                    targetStep = targetStep,
                    uiState = uiState,
                    viewModel = viewModel,
                    onScanQr = onScanQr,
                    onShowSkipBackupWarning = { showSkipBackupWarning = true }
                )
            }
        }
        
        // Skip backup warning dialog
        if (showSkipBackupWarning) {
            // Back or an outside tap clears the flag without skipping the backup.
            AlertDialog(
                onDismissRequest = { showSkipBackupWarning = false },
                confirmButton = {
                    OnboardingSkipBackupConfirmButton(
                        viewModel = viewModel,
                        onDismiss = { showSkipBackupWarning = false }
                    )
                },
                dismissButton = {
                    OnboardingSkipBackupDismissButton(
                        onDismiss = { showSkipBackupWarning = false }
                    )
                },
                title = onboardingSkipBackupTitle,
                text = onboardingSkipBackupText
            )
        }
    }
}
