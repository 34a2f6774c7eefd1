/*
 * Builds the storage rows of the settings screen. One row opens storage through the caller's
 * callback. The other only raises the clear-data dialog flag and clears nothing itself.
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Storage
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.miravo.xentrop.ui.components.TerraSettingsItem

/**
 * remember keeps one click lambda across recompositions; that lambda captures the
 * showClearDataDialog passed on first composition.
 */
fun StorageSectionContent(
    onStorageClick: () -> Unit,
    showClearDataDialog: MutableState<Boolean>
): @Composable ColumnScope.() -> Unit = {
    TerraSettingsItem(
        icon = Icons.Default.Storage,
        title = "Storage",
        subtitle = "Manage messages and media",
        onClick = onStorageClick
    )

    TerraSettingsItem(
        icon = Icons.Default.DeleteSweep,
        title = "Clear All Data",
        subtitle = "Delete messages and media, keep account",
        onClick = remember {
            { showClearDataDialog.value = true }
        },
        showChevron = false
    )
}
