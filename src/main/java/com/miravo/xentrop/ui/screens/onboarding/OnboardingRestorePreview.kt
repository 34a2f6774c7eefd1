package com.miravo.xentrop.ui.screens.onboarding

/**
 * Per-column counts shown as a preview before the archive is restored.
 * Media files are counted separately from the other columns.
 */
data class OnboardingRestorePreview(
    val version: Int,
    val scopeLabel: String,
    val isPartial: Boolean,
    val contacts: Int,
    val conversations: Int,
    val messages: Int,
    val calls: Int,
    val mediaFiles: Int,
)
