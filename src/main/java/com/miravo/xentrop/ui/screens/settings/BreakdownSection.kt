/*
 * Renders the storage breakdown card body as five labeled rows separated by thin dividers, each
 * showing a size taken from the current StorageInfo. Values are read from storage.value during
 * composition, so a new StorageInfo published to that State recomposes the rows. The same colors
 * object is passed to every row and divider.
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Message
import androidx.compose.material.icons.filled.Cached
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.PhotoSizeSelectSmall
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** Content of the storage breakdown section card. */
class BreakdownSection(
    private val colors: StorageColors,
    private val storage: State<StorageInfo>
) {
    @Composable
    operator fun invoke(
            scope: ColumnScope
        ) {
            // The value of this row comes from databaseSize alone.
            StorageBreakdownRow(
                icon = Icons.AutoMirrored.Outlined.Message,
                label = "Messages & Database",
                value = formatBytes(storage.value.databaseSize),
                colors = colors
            )
            StorageThinDivider(colors = colors)
            // Packs bytes and a count into one string: the formatted mediaSize, a middle dot, then
            // formatCount applied to mediaMessageCount with the unit "item".
            StorageBreakdownRow(
                icon = Icons.Default.Image,
                label = "Media",
                value = "${formatBytes(storage.value.mediaSize)} · ${formatCount(storage.value.mediaMessageCount, "item")}",
                colors = colors
            )
            StorageThinDivider(colors = colors)
            StorageBreakdownRow(
                icon = Icons.Default.PhotoSizeSelectSmall,
                label = "Thumbnails",
                value = formatBytes(storage.value.thumbnailSize),
                colors = colors
            )
            StorageThinDivider(colors = colors)
            // Two sizes are added before formatting, so encryptedSize 2,000,000 and outboxSize
            // 500,000 reach formatBytes as 2,500,000 and appear as one figure.
            StorageBreakdownRow(
                icon = Icons.Outlined.Lock,
                label = "Encrypted Staging",
                value = formatBytes(storage.value.encryptedSize + storage.value.outboxSize),
                colors = colors
            )
            StorageThinDivider(colors = colors)
            StorageBreakdownRow(
                icon = Icons.Default.Cached,
                label = "Cache",
                value = formatBytes(storage.value.cacheSize),
                colors = colors
            )
    }
}
