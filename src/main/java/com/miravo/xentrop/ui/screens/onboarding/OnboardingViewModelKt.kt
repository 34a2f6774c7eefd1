/*
 * Converts a restore preflight result into the onboarding preview model by turning its backup
 * scope into a readable label and copying the version, partial flag and counts across.
 */
@file:JvmName("OnboardingViewModelKt")

package com.miravo.xentrop.ui.screens.onboarding

import com.miravo.xentrop.service.backup.BackupScope
import com.miravo.xentrop.service.backup.RestorePreflight

/** Timeout for creating a backup. */
private const val BACKUP_CREATE_TIMEOUT_MS = 120_000L
private const val TAG = "OnboardingVM"

/**
 * This when has no else branch, so it must cover every BackupScope value, and adding a scope fails
 * to compile until it gets a label here.
 */
private fun BackupScope.label(): String = when (this) {
    BackupScope.Last7Days -> "last 7 days"
    BackupScope.Last30Days -> "last 30 days"
    BackupScope.LastYear -> "last year"
    BackupScope.AllTime -> "all time"
}

fun RestorePreflight.toOnboardingRestorePreview(): OnboardingRestorePreview {
    val scopeLabel = scope.label()
    return OnboardingRestorePreview(
        version = version,
        scopeLabel = scopeLabel,
        isPartial = isPartial,
        contacts = contacts,
        conversations = conversations,
        messages = messages,
        calls = calls,
        mediaFiles = mediaFiles
    )
}
