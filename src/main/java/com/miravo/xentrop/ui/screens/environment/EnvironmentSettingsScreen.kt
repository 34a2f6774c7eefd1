/*
 * Shows the active relay environment from the settings view model and offers ways to join, request
 * or leave a private one. The view model's uiState drives every row. Each resume of the hosting
 * lifecycle asks the view model to refresh, so the current entry is redrawn after returning from
 * another screen. The reset confirmation lives only in local state: the reset row raises
 * showResetDialog, and the dialog's buttons receive the same holder.
 */
package com.miravo.xentrop.ui.screens.environment

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddLink
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.MailOutline
import androidx.compose.material.icons.outlined.RestartAlt
import androidx.compose.material3.AlertDialog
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
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.miravo.xentrop.ui.components.TerraSettingsItem
import com.miravo.xentrop.ui.components.TerraSettingsScaffold
import com.miravo.xentrop.ui.components.TerraSettingsSection
import com.miravo.xentrop.ui.components.Ton618Glass
import com.miravo.xentrop.ui.screens.settings.SettingsViewModel

/**
 * The relay environment this app talks to: the default cloud or a private one joined by link.
 * A private environment can be reset to the default.
 */
@Composable
fun EnvironmentSettingsScreen(
    onBack: () -> Unit,
    onSetup: () -> Unit,
    viewModel: SettingsViewModel = viewModel()
) {
    // collectAsState recomposes on each new state, so the name, relay and default flag below are
    // always read from the latest emission.
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Plain remember keeps this flag only for the current composition; it is not saved across
    // activity recreation.
    val showResetDialog = remember { mutableStateOf(false) }

    // Coming back from setup shows the environment it applied.
    DisposableEffect(lifecycleOwner) {
        // A newly added observer is brought up to the owner's current state, so if the owner is
        // already resumed, the refresh also runs once on entry.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.refreshEnvironment()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The effect is keyed on lifecycleOwner, so a new owner gets a new observer, and this
        // result is disposed on that change or when the screen leaves composition.
        LifecycleObserverDisposer(lifecycleOwner, observer)
    }

    TerraSettingsScaffold(
        title = "Environment",
        onBack = onBack
    ) {
        TerraSettingsSection("CURRENT") {
            // Icon and subtitle both switch on isDefaultEnvironment. The onClick lambda is empty,
            // so this row only displays.
            TerraSettingsItem(
                icon = if (uiState.isDefaultEnvironment) Icons.Outlined.Language else Icons.Outlined.Lock,
                title = uiState.environmentName,
                subtitle = if (uiState.isDefaultEnvironment) uiState.environmentRelay else "Private Environment • ${uiState.environmentRelay}",
                onClick = {}
            )
            // While the default environment is active, this reset row is not composed at all.
            if (!uiState.isDefaultEnvironment) {
                TerraSettingsItem(
                    icon = Icons.Outlined.RestartAlt,
                    title = "Reset to Xentrop Cloud",
                    subtitle = "Switch back to the default relay",
                    onClick = ShowResetDialogAction(showResetDialog)
                )
            }
        }
        TerraSettingsSection("PRIVATE ENVIRONMENT") {
            TerraSettingsItem(
                icon = Icons.Outlined.AddLink,
                title = "Join with a link",
                subtitle = "Use an access link from your organization",
                onClick = onSetup
            )
            TerraSettingsItem(
                icon = Icons.Outlined.MailOutline,
                title = "Request a private environment",
                subtitle = "Contact us about hosting your own relay",
                onClick = ContactInquiryAction(context)
            )
        }
        Text(
            text = "Messages stay end-to-end encrypted in every environment. The relay only forwards sealed envelopes.",
            color = Ton618Glass.textMuted(),
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(horizontal = 22.dp, vertical = 8.dp)
        )
    }

    // Cancel and dismissing outside share DismissResetDialogAction, while Reset passes the view
    // model, context and flag to ResetEnvironmentAction.
    if (showResetDialog.value) {
        AlertDialog(
            onDismissRequest = DismissResetDialogAction(showResetDialog),
            confirmButton = {
                TextButton(onClick = ResetEnvironmentAction(viewModel, context, showResetDialog)) { Text("Reset") }
            },
            dismissButton = {
                TextButton(onClick = DismissResetDialogAction(showResetDialog)) { Text("Cancel") }
            },
            title = { Text("Reset environment?") },
            text = { Text("The app will switch back to the default server environment.") }
        )
    }
}
