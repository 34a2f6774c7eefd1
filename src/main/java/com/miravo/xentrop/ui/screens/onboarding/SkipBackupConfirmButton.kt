/*
 * Builds a composable "Skip" text button tinted with the theme's error color. A click runs
 * ConfirmSkipBackup, which clears showSkipBackupWarning and then calls viewModel.skipBackup.
 * Unlike the Cancel button, its action is rebuilt on each composition.
 */
package com.miravo.xentrop.ui.screens.onboarding

import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal fun SkipBackupConfirmButton(viewModel: OnboardingViewModel, showSkipBackupWarning: MutableState<Boolean>): @Composable () -> Unit = {
    TextButton(onClick = ConfirmSkipBackup(viewModel, showSkipBackupWarning), colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error), content = { Text("Skip") })
}
