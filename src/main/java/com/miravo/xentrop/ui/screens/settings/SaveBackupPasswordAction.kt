/*
 * Callback that passes the entered password to the view model, clears the change-password flag,
 * then shows a short toast, in that order.
 */
package com.miravo.xentrop.ui.screens.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class SaveBackupPasswordAction(
    private val viewModel: SettingsViewModel,
    private val context: Context,
    private val newPw: MutableState<String>,
    private val showChangePassword: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // newPw is read when invoked, not when constructed.
        viewModel.changeBackupPassword(newPw.value)
        showChangePassword.value = false
        Toast.makeText(context, "Future backup password updated", Toast.LENGTH_SHORT).show()
    }
}
