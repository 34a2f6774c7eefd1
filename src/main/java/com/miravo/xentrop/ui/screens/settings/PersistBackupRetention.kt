package com.miravo.xentrop.ui.screens.settings

import com.miravo.xentrop.service.backup.BackupRetention

suspend fun persistBackupRetention(model: SettingsViewModel, value: String) {
    // Normalise to the canonical wire form before storing it.
    val canonical = BackupRetention.fromWireName(value).wireName
    // Preferences are written before UI state, so the screen only shows a stored value.
    model.app.preferences.setBackupRetention(canonical)
    model._uiState.value = model._uiState.value.copy(backupRetention = canonical)
}
