/*
 * Hands the folder URI to the model's backup discovery service and returns its suggestions
 * unchanged.
 */
package com.miravo.xentrop.ui.screens.settings

import com.miravo.xentrop.service.backup.BackupFileSuggestion

suspend fun discoverBackups(
    model: SettingsViewModel,
    folderUri: String,
): List<BackupFileSuggestion> = model.backupDiscoveryService.discover(folderUri)
