/*
 * Starts the media cache clear with a result-toast callback, then hides the confirmation dialog.
 */
package com.miravo.xentrop.ui.screens.settings

import android.content.Context
import androidx.compose.runtime.MutableState

internal class ClearMediaCacheAction(
    private val viewModel: StorageUsageViewModel,
    private val context: Context,
    private val showClearMediaDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        viewModel.clearMediaCache(onComplete = ClearMediaResultToast(context))
        // The dialog is hidden right after the clear is started, and the outcome is reported only
        // through the toast callback.
        showClearMediaDialog.value = false
    }
}
