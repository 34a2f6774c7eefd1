package com.miravo.xentrop.ui.screens.settings

import androidx.compose.runtime.MutableState

class ClearAllDataAction(
    private val viewModel: SettingsViewModel,
    private val showClearDataDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Hiding runs after clearing, so the dialog stays open if this throws.
        viewModel.clearAllData()
        showClearDataDialog.value = false
    }
}
