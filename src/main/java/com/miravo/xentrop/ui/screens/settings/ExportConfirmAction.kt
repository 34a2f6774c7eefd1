/*
 * Confirm handler for the password setup dialog. It copies the typed password and the
 * scheduled-password choice into pending state, then launches the export with a file name built
 * from the title and scope. Finally it closes the dialog and clears its fields.
 */
package com.miravo.xentrop.ui.screens.settings

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

import com.miravo.xentrop.service.backup.BackupExportOptions

internal class ExportConfirmAction(
    private val exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val passwordState: MutableState<String>,
    private val pendingPasswordState: MutableState<String?>,
    private val allowScheduledPasswordState: MutableState<Boolean>,
    private val pendingStorePasswordState: MutableState<Boolean>,
    private val backupTitleState: MutableState<String>,
    private val pendingExportOptionsState: MutableState<BackupExportOptions>,
    private val showPasswordSetupState: MutableState<Boolean>,
    private val passwordConfirmState: MutableState<String>,
    private val passwordVisibleState: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        // The pending copies are taken before the reset below, because the launcher result arrives
        // later and these live fields are emptied right away.
        pendingPasswordState.value = passwordState.value
        pendingStorePasswordState.value = allowScheduledPasswordState.value
        // launch passes only the suggested file name; the chosen Uri comes back through the
        // launcher's result callback.
        exportLauncher.launch(manualBackupFileName(backupTitleState.value, pendingExportOptionsState.value.scope))
        showPasswordSetupState.value = false
        passwordState.value = ""
        passwordConfirmState.value = ""
        passwordVisibleState.value = false
        allowScheduledPasswordState.value = false
    }
}
