/*
 * Lets the user type, paste or receive an access link, verifies it through a provisioning service
 * and applies the verified environment. Each change to input reruns parseAndVerify. Its result, or
 * null, decides which details appear and whether the join button is enabled. Joining runs
 * applyEnvironment in a coroutine bound to this composition: success calls onEnvironmentApplied,
 * and failure shows applyError until the input next changes.
 */
package com.miravo.xentrop.ui.screens.environment

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.miravo.xentrop.service.EnvironmentProvisioningService
import com.miravo.xentrop.ui.components.TerraSettingsScaffold
import com.miravo.xentrop.ui.components.Ton618Glass
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

/**
 * Joins a private environment from an access link (deep link, QR scan or clipboard). The join
 * button stays off until the link's signature verifies against the environment signing key.
 */
@Composable
fun EnvironmentSetupScreen(
    onEnvironmentApplied: () -> Unit,
    onBack: () -> Unit,
    payload: String? = null
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One service instance serves every parse and the apply for as long as this screen stays
    // composed.
    val service = remember { EnvironmentProvisioningService() }
    // payload only seeds the field on first composition, and null becomes an empty field. Because
    // remember has no key, a different payload arriving later is not picked up.
    var input by remember { mutableStateOf(payload.orEmpty()) }
    var applying by remember { mutableStateOf(false) }
    var applyError by remember { mutableStateOf<String?>(null) }
    // Keyed on input, so verification reruns only when the text changes rather than on every
    // recomposition. A null result counts as not valid below.
    val environment = remember(input) { service.parseAndVerify(input) }

    TerraSettingsScaffold(
        title = "Private environment",
        onBack = onBack
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 22.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                text = "Paste the access link your organization sent you.",
                color = Ton618Glass.textSecondary(),
                style = MaterialTheme.typography.bodyMedium
            )
            // Editing clears an earlier join error so that it is not shown beside a different
            // link.
            OutlinedTextField(
                value = input,
                onValueChange = { input = it; applyError = null },
                label = { Text("Access link") },
                placeholder = { Text("xentrop://env/...") },
                modifier = Modifier.fillMaxWidth()
            )
            // Pasting writes the same two states as typing, so pasted text is reverified and any
            // join error is cleared.
            OutlinedButton(
                onClick = PasteEnvironmentLinkAction(context) { input = it; applyError = null },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Paste from clipboard") }

            if (environment != null) {
                Text(
                    text = environment.name,
                    color = Ton618Glass.textColor(),
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.W400)
                )
                // readOnly blocks editing, so the field always shows the verified relay while the
                // text can still be selected.
                OutlinedTextField(
                    value = environment.relay,
                    onValueChange = EmptyStringCallback,
                    readOnly = true,
                    label = { Text("Relay") },
                    modifier = Modifier.fillMaxWidth()
                )
                // Date takes milliseconds since the epoch, so expiresAt is read in that unit. The
                // text uses a medium date and short time in the default locale.
                Text(
                    text = "Valid until " + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(environment.expiresAt)),
                    color = Ton618Glass.textMuted(),
                    style = MaterialTheme.typography.labelSmall
                )
            } else if (input.isNotBlank()) {
                Text(
                    text = "This link is not valid. It may be expired or not signed for Xentrop.",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            applyError?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }

            // The early return repeats the enabled check. While applying is true, the button is
            // disabled and its label reads Joining...
            Button(
                onClick = {
                    val env = environment ?: return@Button
                    applying = true
                    scope.launch {
                        // An exception from applyEnvironment is caught here and turned into
                        // applyError instead of escaping the coroutine.
                        runCatching { service.applyEnvironment(env) }
                            .onSuccess { onEnvironmentApplied() }
                            .onFailure { applyError = "Could not join: ${it.message}" }
                        // Runs after either outcome, so the button is enabled again; on success,
                        // onEnvironmentApplied has already been called.
                        applying = false
                    }
                },
                enabled = environment != null && !applying,
                modifier = Modifier.fillMaxWidth()
            ) { Text(if (applying) "Joining..." else "Join environment") }

            TextButton(onClick = ContactInquiryAction(context)) { Text("No link? Contact us") }
        }
    }
}
