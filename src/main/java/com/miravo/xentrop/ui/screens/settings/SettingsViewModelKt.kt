package com.miravo.xentrop.ui.screens.settings

import com.miravo.xentrop.service.backup.BackupScope

private const val TAG = "SettingsVM"

/**
 * Splits on single spaces only, so "ALL time" becomes "All Time", and other whitespace is kept.
 */
internal fun String.toTitleCase(): String = split(" ").joinToString(" ") { word ->
    word.lowercase()
        .replaceFirstChar { it.uppercase() }
}

internal fun BackupScope.label(): String = when (this) {
    BackupScope.Last7Days -> "last 7 days"
    BackupScope.Last30Days -> "last 30 days"
    BackupScope.LastYear -> "last year"
    BackupScope.AllTime -> "all time"
}
