/*
 * Immutable state for the verification screen; defaults are empty strings, unverified,
 * ScanResult.NONE and isLoading true.
 */
package com.miravo.xentrop.ui.screens.verify

data class VerifyUiState(
    val contactName: String = "",
    val sharedCode: String = "",
    val isVerified: Boolean = false,
    val scanResult: ScanResult = ScanResult.NONE,
    val isLoading: Boolean = true,
)
