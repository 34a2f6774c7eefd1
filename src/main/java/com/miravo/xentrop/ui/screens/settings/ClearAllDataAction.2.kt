package com.miravo.xentrop.ui.screens.settings

import android.content.Context
import androidx.compose.runtime.MutableState

internal class ClearAllDataAction(
    private val viewModel: StorageUsageViewModel,
    private val context: Context,
    private val showClearAllDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The dialog closes right after the clear starts, not when it finishes. The toast reports
        // the outcome later.
        viewModel.clearAllData(onComplete = ClearAllResultToast(context))
        showClearAllDialog.value = false
    }
}
