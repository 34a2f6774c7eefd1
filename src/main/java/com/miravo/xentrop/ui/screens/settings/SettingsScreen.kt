/*
 * Builds the settings screen as a column of sections, then draws its confirmation dialogs on top.
 * The view model's state flow is collected once, and the resulting State holder is handed to each
 * section content object, so they all read one source. Three remembered values connect the
 * sections to the dialogs: the environment item gets the reset flag, the storage section gets the
 * clear-data flag, and the notifications section gets the pending turn-off target. Each dialog
 * reads its value and its callbacks put it back. The call-reliability section is built here from a
 * readiness snapshot, with two helpers turning each item's status into a subtitle and its code
 * into an icon.
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryAlert
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CompareArrows
import androidx.compose.material.icons.filled.CropFree
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.DoNotDisturbOn
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PhoneLocked
import androidx.compose.material.icons.filled.ReportProblem
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel

import com.miravo.xentrop.R
import com.miravo.xentrop.service.reliability.ReliabilityReadinessItem
import com.miravo.xentrop.service.reliability.ReliabilityReadinessState
import com.miravo.xentrop.service.reliability.ReliabilityReadinessStatus
import com.miravo.xentrop.ui.components.FullScreenIntentWarningBanner
import com.miravo.xentrop.ui.components.TerraSettingsItem
import com.miravo.xentrop.ui.components.TerraSettingsScaffold
import com.miravo.xentrop.ui.components.TerraSettingsSection
import com.miravo.xentrop.ui.screens.environment.LifecycleObserverDisposer
import com.miravo.xentrop.ui.theme.TerraDimens

/**
 * Every navigation callback except back defaults to a no-op, so callers wire only the destinations
 * they use; the view model comes from the nearest ViewModelStoreOwner unless one is passed in.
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
    onEnvironmentClick: () -> Unit = {},
    showBackButton: Boolean = true,
    viewModel: SettingsViewModel = viewModel()
) {
    // Every new value from the view model's state flow recomposes the whole screen, including the
    // reliability section. The section pieces read the same State object.
    val uiStateHolder = viewModel.uiState.collectAsState()
    // This unwrapped snapshot is used only by the call-reliability section; the other sections
    // receive the holder itself.
    val uiState by uiStateHolder
    // Plain remember keeps these flags across recomposition but not across a configuration change,
    // so an open dialog closes on rotation.
    val showClearDataDialog = remember { mutableStateOf(false) }
    val showResetEnvDialog = remember { mutableStateOf(false) }
    // Null means no turn-off is waiting for confirmation.
    val pendingTurnOffTarget = remember { mutableStateOf<AppSettingTurnOffTarget?>(null) }
    val lifecycleOwner = LocalLifecycleOwner.current

    // Coming back from the environment screen shows the environment it applied or reset.
    DisposableEffect(lifecycleOwner) {
        // Adding an observer to a lifecycle that is already resumed dispatches the catch-up
        // events, so this refresh also runs once when the screen first appears, not only on
        // return.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.refreshEnvironment()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Returned as the effect's result with the same owner and observer; Compose invokes it
        // when the lifecycle owner key changes or the screen leaves composition.
        LifecycleObserverDisposer(lifecycleOwner, observer)
    }

    // Passing null instead of onBackClick is how showBackButton = false reaches the scaffold.
    TerraSettingsScaffold(
        stringResource(R.string.settings),
        if (showBackButton) onBackClick else null
    ) {
        FullScreenIntentWarningBanner(true)
        TerraSettingsSection("ENVIRONMENT") {
            // The content object is built on each recomposition and its invoke runs inside the
            // section's content lambda, with the reset-dialog flag it may raise.
            with(EnvironmentSettingsItemContent(uiStateHolder, showResetEnvDialog)) { invoke() }
            TerraSettingsItem(
                icon = Icons.Default.Dns,
                title = "Environment",
                subtitle = "Join or manage a private environment",
                onClick = onEnvironmentClick
            )
        }
        TerraSettingsSection("ACCOUNT") {
            with(AccountSectionContent(onProfileClick, onBackupClick, onDevicesClick, uiStateHolder)) { invoke() }
        }
        TerraSettingsSection("PRIVACY") {
            with(PrivacySectionContent(onBlockListClick, uiStateHolder, viewModel)) { invoke() }
        }
        // Unlike the other sections, this content object is passed straight in as the content
        // parameter; it gets the pending target so turning a setting off can go through the
        // confirm dialog at the end of this function.
        TerraSettingsSection("NOTIFICATIONS", content = SettingsSectionContent(uiStateHolder, viewModel, pendingTurnOffTarget))
        TerraSettingsSection("APPEARANCE") {
            with(ThemeSectionContent(uiStateHolder, viewModel)) { invoke() }
        }
        // Each action object wraps the view model, so the section itself never touches it
        // directly.
        CallReliabilitySection(
            state = uiState,
            onFix = OpenReliabilityFixAction(viewModel),
            onRefresh = RefreshReliabilityAction(viewModel),
            onCopyDiagnostics = CopyReliabilityDiagnosticsAction(viewModel)
        )
        // The storage content shares the clear-data flag read by the dialog below.
        TerraSettingsSection("DATA", content = StorageSectionContent(onStorageClick, showClearDataDialog))
        TerraSettingsSection("ABOUT") {
            with(AboutSectionContent(uiStateHolder)) { invoke() }
        }
        // Developer entries with no subtitle; each one only forwards to its navigation callback.
        TerraSettingsSection("LAB") {
            TerraSettingsItem(icon = Icons.Default.Speed, title = "Chat v2 bench", onClick = onChatV2BenchClick)
            TerraSettingsItem(icon = Icons.Default.CompareArrows, title = "Chat comparison", onClick = onChatComparisonClick)
            TerraSettingsItem(icon = Icons.Default.SwapVert, title = "Chat scroll stress", onClick = onChatScrollStressClick)
            TerraSettingsItem(icon = Icons.Default.CropFree, title = "Viewport probe", onClick = onViewportProbeClick)
        }
        // Bottom padding so the last row does not sit against the screen edge.
        Spacer(Modifier.height(TerraDimens.spacing.lg))
    }

    // Dismissing outside the dialog and pressing Cancel use the same hide action; only Reset goes
    // through ResetEnvironmentAction, which also receives the flag.
    if (showResetEnvDialog.value) {
        AlertDialog(
            onDismissRequest = HideResetEnvDialogAction(showResetEnvDialog),
            confirmButton = {
                TextButton(onClick = ResetEnvironmentAction(viewModel, showResetEnvDialog)) {
                    Text("Reset")
                }
            },
            dismissButton = {
                TextButton(onClick = HideResetEnvDialogAction(showResetEnvDialog)) {
                    Text("Cancel")
                }
            },
            title = { Text("Reset environment?") },
            text = { Text("The app will switch back to the default server environment.") }
        )
    }

    // The Clear button takes the theme's error color to mark the destructive choice; dismissal
    // works as in the reset dialog.
    if (showClearDataDialog.value) {
        AlertDialog(
            onDismissRequest = HideClearDataDialogAction(showClearDataDialog),
            confirmButton = {
                TextButton(
                    onClick = ClearAllDataAction(viewModel, showClearDataDialog),
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
                ) {
                    Text("Clear")
                }
            },
            dismissButton = {
                TextButton(onClick = HideClearDataDialogAction(showClearDataDialog)) {
                    Text("Cancel")
                }
            },
            title = { Text("Clear all data?") },
            text = { Text("This removes local messages and media from this device. Your account stays.") }
        )
    }

    // Always composed and given the current pending target. The confirm callback maps the target
    // to a view model setter; any other target does nothing. Both callbacks set the target back to
    // null, which ends the pending state.
    ConfirmAppSettingTurnOffDialog(
        pendingTurnOffTarget.value,
        { target ->
            when (target) {
                // For example, confirming Notifications calls setNotificationsEnabled(false), and
                // the target is then cleared.
                AppSettingTurnOffTarget.Notifications -> viewModel.setNotificationsEnabled(false)
                AppSettingTurnOffTarget.KeepCallsReady -> viewModel.setKeepCallsReady(false)
                else -> {}
            }
            pendingTurnOffTarget.value = null
        },
        { pendingTurnOffTarget.value = null }
    )
}

/**
 * Shows a summary row for overall readiness, then one row per item that is not READY, then a
 * diagnostics copy row. A null readiness shows "Checking" and no item rows. Tapping the summary
 * refreshes, tapping an item fixes it, and the last row copies diagnostics.
 */
@Composable
private fun CallReliabilitySection(
    state: SettingsUiState,
    onFix: (String) -> Unit,
    onRefresh: () -> Unit,
    onCopyDiagnostics: () -> Unit
) {
    val readiness = state.reliabilityReadiness
    val readinessState = readiness?.state
    // With 10 items of which 1 is READY, 9 remain and only the first 8 are shown; a null readiness
    // or null items gives an empty list.
    val visibleItems = readiness?.items
        ?.filterNot { it.status == ReliabilityReadinessStatus.READY }
        ?.take(8)
        .orEmpty()
    // Covers null plus each of the three states, so the when needs no else branch.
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
    // Only BLOCKED is tinted as an error; DEGRADED keeps the normal color.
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
        // Each row's click gets its own action object built from onFix and that item.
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
                onClick = CallReliabilityFixAction(onFix, item)
            )
        }
        // The subtitle falls back in order: the export status if non-empty, else the diagnostics
        // summary if non-empty, else the fixed text.
        TerraSettingsItem(
            icon = Icons.Default.ContentCopy,
            title = "Copy diagnostics",
            subtitle = state.reliabilityDiagnosticsExportStatus.ifEmpty {
                state.reliabilityDiagnosticsSummary.ifEmpty {
                    "Privacy-safe support export"
                }
            },
            showChevron = false,
            onClick = onCopyDiagnostics
        )
    }
}

/**
 * Joins a status label and the item's detail, e.g. a DEGRADED item with detail "x" gives
 * "Recommended: x".
 */
private fun reliabilitySubtitle(item: ReliabilityReadinessItem): String {
    val label = when (item.status) {
        ReliabilityReadinessStatus.BLOCKED -> "Fix required"
        ReliabilityReadinessStatus.DEGRADED -> "Recommended"
        ReliabilityReadinessStatus.UNKNOWN -> "Needs manual check"
        ReliabilityReadinessStatus.READY -> "Ready"
    }
    return "$label: ${item.detail}"
}

/**
 * Picks an icon by case-sensitive substring match on the item code; the first matching branch
 * wins, so a code containing both "notification" and "battery" gets the notification icon, and a
 * code matching nothing gets the build icon.
 */
private fun reliabilityItemIcon(item: ReliabilityReadinessItem): ImageVector {
    val code = item.code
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
