/*
 * A no-argument callback that only sets the shared showSchedulePickerDelegate state to true, never
 * back to false.
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class OpenSchedulePickerAction(
    private val showSchedulePickerDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSchedulePickerDelegate.value = true
    }
}
