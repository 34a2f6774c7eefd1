/*
 * Draws the two storage action rows, clear re-downloadable media and clear all chat data, with a
 * thin divider between them. Both rows read the shared StorageInfo state to decide whether they
 * are enabled and whether they show progress. Clicking a row clears nothing itself; it only sets
 * that row's dialog flag to true.
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

@Composable
internal fun ColumnScope.StorageActionsContent(
    colors: StorageColors,
    storage: State<StorageInfo>,
    showClearMediaDialog: MutableState<Boolean>,
    showClearAllDialog: MutableState<Boolean>,
) {
    StorageActionRow(
        icon = Icons.Default.CleaningServices,
        title = "Clear Re-downloadable Media",
        subtitle = "Free " + formatBytes(storage.value.reclaimableSize) + ". Identity and messages stay.",
        enabled =
            !storage.value.isClearingMedia &&
                !storage.value.isClearingAll &&
                storage.value.reclaimableSize > 0L,
        loading = storage.value.isClearingMedia,
        colors = colors,
        onClick = remember { { showClearMediaDialog.value = true } },
    )
    StorageThinDivider(colors = colors)
    StorageActionRow(
        icon = Icons.Default.DeleteSweep,
        title = "Clear All Chat Data",
        subtitle = "Deletes messages, media, calls, and pending sends.",
        enabled = !storage.value.isClearingAll && !storage.value.isClearingMedia,
        loading = storage.value.isClearingAll,
        colors = colors,
        onClick = remember { { showClearAllDialog.value = true } },
        destructive = true,
    )
}
