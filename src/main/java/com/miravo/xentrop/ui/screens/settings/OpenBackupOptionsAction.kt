/*
 * A no-argument callback that sets showBackupOptionsDelegate to true, the flag BackupRows' back-up
 * row also sets.
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class OpenBackupOptionsAction(
    private val showBackupOptionsDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showBackupOptionsDelegate.value = true
    }
}
