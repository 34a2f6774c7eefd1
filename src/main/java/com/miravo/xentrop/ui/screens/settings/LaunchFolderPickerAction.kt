/*
 * A no-argument callback that starts the folder launcher, passing null as its Uri input.
 */
package com.miravo.xentrop.ui.screens.settings

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher

internal class LaunchFolderPickerAction(
    private val folderLauncher: ManagedActivityResultLauncher<Uri?, Uri?>
) : () -> Unit {
    override fun invoke() {
        folderLauncher.launch(null)
    }
}
