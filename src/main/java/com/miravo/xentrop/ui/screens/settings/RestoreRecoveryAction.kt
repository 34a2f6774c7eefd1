/*
 * Callback for a pending restore journal entry: if the entry records failedAfterMutation it raises
 * the abandon-confirmation flag instead of acting, otherwise it clears the recovery at once.
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.compose.runtime.MutableState
import com.miravo.xentrop.service.backup.RestoreJournalEntry

internal class RestoreRecoveryAction(
    private val recovery: RestoreJournalEntry,
    private val viewModel: SettingsViewModel,
    private val showAbandonRestoreConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (recovery.failedAfterMutation) showAbandonRestoreConfirm.value = true
        else viewModel.clearRestoreRecovery()
    }
}
