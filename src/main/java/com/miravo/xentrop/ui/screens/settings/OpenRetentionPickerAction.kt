/*
 * A no-argument callback that only sets the shared showRetentionPickerDelegate state to true,
 * never back to false.
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class OpenRetentionPickerAction(
    private val showRetentionPickerDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showRetentionPickerDelegate.value = true
    }
}
