/*
 * Wraps a clear-all call and the dialog flag into one no-argument action: invoke runs the wrapped
 * clear first, then hides the dialog.
 */
package com.miravo.xentrop.ui.screens.settings

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Confirm action of a clear-all dialog, from Settings or from the Storage screen.
 */
class ClearAllDataAction private constructor(
    private val clear: () -> Unit,
    private val showClearDataDialog: MutableState<Boolean>
) : () -> Unit {
    constructor(
        viewModel: SettingsViewModel,
        showClearDataDialog: MutableState<Boolean>
    ) : this({ viewModel.clearAllData() }, showClearDataDialog)

    /**
     * Storage variant: the clear gets a ClearAllResultToast built from the context as its
     * onComplete.
     */
    internal constructor(
        viewModel: StorageUsageViewModel,
        context: Context,
        showClearAllDialog: MutableState<Boolean>,
    ) : this({ viewModel.clearAllData(onComplete = ClearAllResultToast(context)) }, showClearAllDialog)

    override fun invoke() {
        clear()
        showClearDataDialog.value = false
    }
}
