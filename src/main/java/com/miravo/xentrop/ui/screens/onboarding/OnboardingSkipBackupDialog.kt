/*
 * Supplies the parts of the skip-backup warning dialog: its title, its text and its two buttons.
 * Each button wraps its onDismiss in a SkipBackupWarningFlag, so whatever the shared button
 * classes write to that flag reaches the caller. Writing false runs the latest onDismiss, and
 * writing true does nothing.
 */
package com.miravo.xentrop.ui.screens.onboarding

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState

/**
 * "Skip" of the skip-backup warning: closes the warning through onDismiss, then skips the backup
 * step (SkipBackupConfirmButton).
 */
@Composable
internal fun OnboardingSkipBackupConfirmButton(viewModel: OnboardingViewModel, onDismiss: () -> Unit) {
    val currentOnDismiss by rememberUpdatedState(onDismiss)
    // remember keeps one flag for the composable's lifetime, and rememberUpdatedState lets that
    // same flag still call the newest onDismiss after recomposition.
    val showSkipBackupWarning = remember { SkipBackupWarningFlag(onShow = {}, onHide = { currentOnDismiss() }) }
    SkipBackupConfirmButton(viewModel, showSkipBackupWarning)()
}

/**
 * "Cancel" of the skip-backup warning: only closes it (DismissSkipBackupWarningButton).
 */
@Composable
internal fun OnboardingSkipBackupDismissButton(onDismiss: () -> Unit) {
    val currentOnDismiss by rememberUpdatedState(onDismiss)
    // Built the same way as in the confirm button, so a write of false closes the dialog through
    // the current onDismiss.
    val showSkipBackupWarning = remember { SkipBackupWarningFlag(onShow = {}, onHide = { currentOnDismiss() }) }
    DismissSkipBackupWarningButton(showSkipBackupWarning)()
}

internal val onboardingSkipBackupTitle: @Composable () -> Unit = {
    Text("Skip recovery file?")
}

internal val onboardingSkipBackupText: @Composable () -> Unit = {
    Text("Without a .xbk file, this identity and its chats cannot be restored if this phone is lost. You can create one later from Settings.")
}
