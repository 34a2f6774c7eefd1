/*
 * Builds a composable "Cancel" text button that sets showSkipBackupWarning to false. Its click
 * action is remembered, so the same DismissSkipBackupWarningAction instance survives
 * recompositions instead of being rebuilt.
 */
package com.miravo.xentrop.ui.screens.onboarding

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal fun DismissSkipBackupWarningButton(showSkipBackupWarning: MutableState<Boolean>): @Composable () -> Unit = {
    val returnedDismissSkipBackupWarning = remember { DismissSkipBackupWarningAction(showSkipBackupWarning) }
    TextButton(onClick = returnedDismissSkipBackupWarning, content = { Text("Cancel") })
}
