/*
 * Renders the auto-download card body as three switch rows, for Wi-Fi, mobile data and low
 * storage, separated by thin dividers. The checked state and subtitle of each row are read from
 * one boolean of policy.value. Each switch change goes to a handler, which wraps the new value in
 * a matching policy update and passes it to the updatePolicy method of the view model.
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ReportProblem
import androidx.compose.material.icons.filled.SignalCellularAlt
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.miravo.xentrop.service.media.MediaStoragePolicyState

/** Content of the auto-download section card: Wi-Fi, mobile data and low storage toggles. */
class ToggleSection(
    private val colors: StorageColors,
    private val policy: State<MediaStoragePolicyState>,
    private val viewModel: StorageUsageViewModel
) {
    @Composable
    operator fun invoke(
            scope: ColumnScope
        ) {
            // Subtitle and checked both come from autoDownloadWifi, so the text flips together
            // with the switch.
            StorageToggleRow(
                icon = Icons.Default.Wifi,
                title = "Wi-Fi",
                subtitle = if (policy.value.autoDownloadWifi) "Auto-download on trusted networks" else "Tap media to download on Wi-Fi",
                checked = policy.value.autoDownloadWifi,
                colors = colors,
                onCheckedChange = WifiToggleHandler(viewModel)
            )
            StorageThinDivider(colors = colors)
            StorageToggleRow(
                icon = Icons.Default.SignalCellularAlt,
                title = "Mobile Data",
                subtitle = if (policy.value.autoDownloadMobile) "Auto-download over cellular" else "Cellular waits for tap-to-download",
                checked = policy.value.autoDownloadMobile,
                colors = colors,
                onCheckedChange = MobileToggleHandler(viewModel)
            )
            StorageThinDivider(colors = colors)
            // The subtitle text is fixed here, and this row does not compute the free-space figure
            // it names.
            StorageToggleRow(
                icon = Icons.Default.ReportProblem,
                title = "Low Storage Guard",
                subtitle = if (policy.value.pauseOnLowStorage) "Pause below 300 MB free" else "Downloads continue when space is low",
                checked = policy.value.pauseOnLowStorage,
                colors = colors,
                onCheckedChange = LowStorageToggleHandler(viewModel)
            )
    }
}
