package com.miravo.xentrop.ui.screens.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.BatteryAlert
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.DoNotDisturbOn
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhoneLocked
import androidx.compose.material.icons.filled.ReportProblem
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel

import com.miravo.xentrop.R
import com.miravo.xentrop.service.reliability.ReliabilityReadinessItem
import com.miravo.xentrop.service.reliability.ReliabilityReadinessState
import com.miravo.xentrop.service.reliability.ReliabilityReadinessStatus
import com.miravo.xentrop.ui.components.FullScreenIntentWarningBanner
import com.miravo.xentrop.ui.components.TerraSettingsItem
import com.miravo.xentrop.ui.components.TerraSettingsScaffold
import com.miravo.xentrop.ui.components.TerraSettingsSection
import com.miravo.xentrop.ui.theme.TerraDimens

/**
 * Navigation callbacks default to no-ops, so a caller can leave out any row's destination and the
 * row just does nothing when tapped.
 */
@Composable
fun SettingsScreen(
    onBackClick: () -> Unit,
    onProfileClick: () -> Unit = {},
    onBackupClick: () -> Unit = {},
    onDevicesClick: () -> Unit = {},
    onBlockListClick: () -> Unit = {},
    onStorageClick: () -> Unit = {},
    onChatV2BenchClick: () -> Unit = {},
    onChatComparisonClick: () -> Unit = {},
    onChatScrollStressClick: () -> Unit = {},
    onViewportProbeClick: () -> Unit = {},
    showBackButton: Boolean = true,
    viewModel: SettingsViewModel = viewModel()
) {
    // Every new value from the view model's state flow recomposes the whole screen, including the
    // reliability section.
    val uiState by viewModel.uiState.collectAsState()
    // Dialog flags and the pending target are held with remember, so they are lost when the
    // composition is recreated, for example on a configuration change.
    var showClearDataDialog by remember { mutableStateOf(false) }
    var showResetEnvDialog by remember { mutableStateOf(false) }
    var pendingTurnOffTarget by remember { mutableStateOf<AppSettingTurnOffTarget?>(null) }

    TerraSettingsScaffold(
        stringResource(R.string.settings),
        if (showBackButton) onBackClick else null
    ) {
        FullScreenIntentWarningBanner(true)
        TerraSettingsSection("ENVIRONMENT") {
            TerraSettingsItem(
                icon = Icons.Default.Dns,
                title = "Server environment",
                subtitle = uiState.environmentName,
                onClick = { showResetEnvDialog = true }
            )
        }
        TerraSettingsSection("ACCOUNT") {
            TerraSettingsItem(
                icon = Icons.Default.Person,
                title = "Profile",
                subtitle = uiState.displayName,
                onClick = onProfileClick
            )
            TerraSettingsItem(
                icon = Icons.Default.Backup,
                title = "Backup",
                subtitle = "Back up and restore your chats",
                onClick = onBackupClick
            )
            TerraSettingsItem(
                icon = Icons.Default.Devices,
                title = "Linked devices",
                subtitle = "Manage devices signed in to your account",
                onClick = onDevicesClick
            )
        }
        TerraSettingsSection("PRIVACY") {
            TerraSettingsItem(
                icon = Icons.Default.Block,
                title = "Blocked users",
                subtitle = "Manage blocked contacts",
                onClick = onBlockListClick
            )
            TerraSettingsItem(
                icon = Icons.Default.DoneAll,
                title = "Read receipts",
                subtitle = if (uiState.readReceiptsEnabled) "On" else "Off",
                onClick = { viewModel.setReadReceiptsEnabled(!uiState.readReceiptsEnabled) }
            )
        }
        TerraSettingsSection("APPEARANCE") {
            TerraSettingsItem(
                icon = Icons.Default.DarkMode,
                title = "Dark theme",
                subtitle = if (uiState.darkThemeEnabled) "On" else "Off",
                onClick = { viewModel.setDarkThemeEnabled(!uiState.darkThemeEnabled) }
            )
        }
        TerraSettingsSection("NOTIFICATIONS") {
            TerraSettingsItem(
                icon = Icons.Default.Notifications,
                title = "Notifications",
                subtitle = if (uiState.notificationsEnabled) "On" else "Off",
                onClick = {
                    // Turning a setting off asks for confirmation first
                    if (uiState.notificationsEnabled) {
                        // Turning off is deferred until the dialog confirms it, while turning on
                        // applies immediately.
                        pendingTurnOffTarget = AppSettingTurnOffTarget.Notifications
                    } else {
                        viewModel.setNotificationsEnabled(true)
                    }
                }
            )
            TerraSettingsItem(
                icon = Icons.Default.Call,
                title = "Keep calls ready",
                subtitle = if (uiState.keepCallsReady) "On" else "Off",
                onClick = {
                    if (uiState.keepCallsReady) {
                        pendingTurnOffTarget = AppSettingTurnOffTarget.KeepCallsReady
                    } else {
                        viewModel.setKeepCallsReady(true)
                    }
                }
            )
        }
        // The reliability section reads the same uiState snapshot as the rows above it, and all
        // its actions go back through the view model.
        CallReliabilitySection(
            state = uiState,
            onFix = { code -> viewModel.openReliabilityFix(code) },
            onRefresh = { viewModel.refreshReliabilityReadiness() },
            onCopyDiagnostics = { viewModel.copyReliabilityDiagnostics() }
        )
        TerraSettingsSection("DATA") {
            TerraSettingsItem(
                icon = Icons.Default.Storage,
                title = "Storage",
                subtitle = "Manage storage usage",
                onClick = onStorageClick
            )
            TerraSettingsItem(
                icon = Icons.Default.DeleteForever,
                iconTint = MaterialTheme.colorScheme.error,
                title = "Clear all data",
                subtitle = "Remove all local data from this device",
                onClick = { showClearDataDialog = true }
            )
        }
        TerraSettingsSection("ABOUT") {
            TerraSettingsItem(
                icon = Icons.Default.Info,
                title = "Version",
                subtitle = uiState.appVersion,
                onClick = {}
            )
        }
        Spacer(Modifier.height(TerraDimens.spacing.lg))
    }

    if (showResetEnvDialog) {
        AlertDialog(
            onDismissRequest = { showResetEnvDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.resetEnvironment()
                    showResetEnvDialog = false
                }) {
                    Text("Reset")
                }
            },
            dismissButton = {
                TextButton(onClick = { showResetEnvDialog = false }) {
                    Text("Cancel")
                }
            },
            title = { Text("Reset environment?") },
            text = { Text("The app will switch back to the default server environment.") }
        )
    }

    if (showClearDataDialog) {
        AlertDialog(
            onDismissRequest = { showClearDataDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.clearAllData()
                        showClearDataDialog = false
                    },
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
                ) {
                    Text("Clear")
                }
            },
            dismissButton = {
                TextButton(onClick = { showClearDataDialog = false }) {
                    Text("Cancel")
                }
            },
            title = { Text("Clear all data?") },
            text = { Text("This removes all local messages and settings from this device.") }
        )
    }

    // Confirming applies the turn-off for that target and then clears the pending target.
    // Cancelling clears it without changing any setting. Targets other than these two only clear
    // the pending state.
    ConfirmAppSettingTurnOffDialog(
        pendingTurnOffTarget,
        { target ->
            when (target) {
                AppSettingTurnOffTarget.Notifications -> viewModel.setNotificationsEnabled(false)
                AppSettingTurnOffTarget.KeepCallsReady -> viewModel.setKeepCallsReady(false)
                else -> {}
            }
            pendingTurnOffTarget = null
        },
        { pendingTurnOffTarget = null }
    )
}

@Composable
private fun CallReliabilitySection(
    state: SettingsUiState,
    onFix: (String) -> Unit,
    onRefresh: () -> Unit,
    onCopyDiagnostics: () -> Unit
) {
    val readiness = state.reliabilityReadiness
    val readinessState = readiness?.state
    // Only rows that still need attention are listed, capped at the first 8 in the order given.
    // While readiness is null the list is empty, so just the summary and copy rows show.
    val visibleItems = readiness?.items
        ?.filterNot { it.status == ReliabilityReadinessStatus.READY }
        ?.take(8)
        .orEmpty()
    // A null state means no readiness result has arrived yet, so the section reads as still
    // checking instead of failing.
    val summaryTitle = when (readinessState) {
        null -> "Checking"
        ReliabilityReadinessState.READY -> "Ready"
        ReliabilityReadinessState.BLOCKED -> "Needs setup"
        ReliabilityReadinessState.DEGRADED -> "Can be improved"
    }
    val readinessIcon = when (readinessState) {
        null -> Icons.Default.Sync
        ReliabilityReadinessState.READY -> Icons.Default.Verified
        ReliabilityReadinessState.BLOCKED -> Icons.Default.ReportProblem
        ReliabilityReadinessState.DEGRADED -> Icons.Default.Tune
    }
    // Only BLOCKED is tinted as an error; DEGRADED and the loading state use the normal colour.
    val readinessIconTint =
        if (readinessState == ReliabilityReadinessState.BLOCKED) MaterialTheme.colorScheme.error
        else MaterialTheme.colorScheme.onSurface
    TerraSettingsSection("CALL RELIABILITY") {
        TerraSettingsItem(
            icon = readinessIcon,
            iconTint = readinessIconTint,
            title = summaryTitle,
            subtitle = readiness?.summary ?: "Checking call readiness",
            onClick = onRefresh
        )
        visibleItems.forEach { item ->
            TerraSettingsItem(
                icon = reliabilityItemIcon(item),
                iconTint = if (item.status == ReliabilityReadinessStatus.BLOCKED) {
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.onSurface
                },
                title = item.title,
                subtitle = reliabilitySubtitle(item),
                onClick = { onFix(item.code) }
            )
        }
        TerraSettingsItem(
            icon = Icons.Default.ContentCopy,
            title = "Copy diagnostics",
            subtitle = state.reliabilityDiagnosticsExportStatus.ifEmpty {
                state.reliabilityDiagnosticsSummary.ifEmpty {
                    "Privacy-safe support export"
                }
            },
            showArrow = false,
            onClick = onCopyDiagnostics
        )
    }
}

private fun reliabilitySubtitle(item: ReliabilityReadinessItem): String {
    val label = when (item.status) {
        ReliabilityReadinessStatus.BLOCKED -> "Fix required"
        ReliabilityReadinessStatus.DEGRADED -> "Recommended"
        ReliabilityReadinessStatus.UNKNOWN -> "Needs manual check"
        ReliabilityReadinessStatus.READY -> "Ready"
    }
    // For example, a DEGRADED item with detail "x" reads "Recommended: x".
    return "$label: ${item.detail}"
}

private fun reliabilityItemIcon(item: ReliabilityReadinessItem): ImageVector {
    val code = item.code
    // Checks run top to bottom on plain substrings and the first match wins. A code containing
    // both "notification" and "full_screen" gets the notification icon, and any code matching
    // nothing falls back to the build icon.
    return when {
        code.contains("notification") || code.contains("channel") -> Icons.Default.Notifications
        code.contains("full_screen") || code.contains("lockscreen") -> Icons.Default.PhoneLocked
        code.contains("telecom") || code.contains("phone_account") -> Icons.Default.Call
        code.contains("microphone") -> Icons.Default.Mic
        code.contains("bluetooth") -> Icons.Default.Bluetooth
        code.contains("oem") || code.contains("battery") || code.contains("background") -> Icons.Default.BatteryAlert
        code.contains("dnd") -> Icons.Default.DoNotDisturbOn
        else -> Icons.Default.Build
    }
}
