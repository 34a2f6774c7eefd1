/*
 * Compose screens for the enterprise onboarding step: one collects a display name, the other a
 * signed invite link, and both place a primary button in the action slot of the shared onboarding
 * scaffold. All state lives with the caller. The screens show the name, link, loading flag, error
 * and parsed environment they are given, and report edits and taps through callbacks. Once the
 * caller supplies an EnvironmentPayload, the access screen adds a summary card built on the same
 * translucent note helper that draws the explanatory notes.
 */
package com.miravo.xentrop.ui.screens.onboarding.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.miravo.xentrop.service.EnvironmentPayload
import com.miravo.xentrop.ui.components.TerraOnboardingActionScaffold
import com.miravo.xentrop.ui.components.TerraPrimaryButton
import com.miravo.xentrop.ui.components.TerraTextField

import java.text.DateFormat
import java.util.Date

/**
 * Continue is enabled only when the name has non-whitespace text and nothing is loading, so a name
 * of "  " keeps it disabled; the field is also locked while isLoading is true.
 */
@Composable
fun EnterpriseNameScreen(
    displayName: String,
    isLoading: Boolean,
    onNameChange: (String) -> Unit,
    onContinue: () -> Unit,
    onBack: () -> Unit
) {
    TerraOnboardingActionScaffold(
        title = "Private environment",
        subtitle = "Set up your identity inside your organization's private communication environment.",
        onBack = onBack,
        actionContent = {
            TerraPrimaryButton(
                text = "Continue",
                onClick = onContinue,
                enabled = displayName.isNotBlank() && !isLoading,
                isLoading = isLoading
            )
        }
    ) {
        TerraTextField(
            value = displayName,
            onValueChange = onNameChange,
            label = "Display name",
            placeholder = "Your name",
            singleLine = true,
            enabled = !isLoading
        )
        Spacer(Modifier.height(16.dp))
        CompactEnterpriseNote(
            title = "Verified access",
            body = "Your signed invite is checked on-device. Access is bound to this private environment."
        )
    }
}

/**
 * The button label switches to "Setting up..." while loading, and Continue needs a non-blank link,
 * so the caller decides when parsing or validation runs.
 */
@Composable
fun EnterpriseAccessScreen(
    accessLink: String,
    environment: EnvironmentPayload?,
    isLoading: Boolean,
    error: String?,
    onAccessLinkChange: (String) -> Unit,
    onScanQr: () -> Unit,
    onContinue: () -> Unit,
    onBack: () -> Unit
) {
    // The clipboard manager is read during composition, but its text is only fetched inside the
    // Paste click handler.
    val clipboardManager = LocalClipboardManager.current

    TerraOnboardingActionScaffold(
        title = "Signed access",
        subtitle = "Scan or paste the signed invite from your organization.",
        onBack = onBack,
        actionContent = {
            TerraPrimaryButton(
                text = if (isLoading) "Setting up..." else "Continue",
                onClick = onContinue,
                enabled = accessLink.isNotBlank() && !isLoading,
                isLoading = isLoading
            )
        }
    ) {
        // Multi-line input wraps to at most four lines and asks for a URI keyboard.
        TerraTextField(
            value = accessLink,
            onValueChange = onAccessLinkChange,
            label = "Invite link",
            placeholder = "xentrop://env/...",
            singleLine = false,
            maxLines = 4,
            enabled = !isLoading,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri)
        )

        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Both chips take weight 1f, so they split the row width equally whatever their
            // labels.
            CompactActionChip(
                text = "Scan QR",
                onClick = onScanQr,
                modifier = Modifier.weight(1f)
            )
            // The clipboard is read at tap time; an empty, missing or blank clip leaves the field
            // untouched, otherwise the pasted text replaces the whole value rather than being
            // appended.
            CompactActionChip(
                text = "Paste",
                onClick = {
                    val pasted = clipboardManager.getText()?.text
                    if (!pasted.isNullOrBlank()) onAccessLinkChange(pasted)
                },
                modifier = Modifier.weight(1f)
            )
        }

        Spacer(Modifier.height(14.dp))
        CompactEnterpriseNote(
            title = "Need enterprise access?",
            body = "Reach out to enterprise@vendor.example for enterprise onboarding."
        )

        // Error text and the environment card render independently, so both can appear at once,
        // with the error above the card.
        error?.let {
            Spacer(Modifier.height(16.dp))
            Text(
                text = it,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }

        environment?.let {
            Spacer(Modifier.height(18.dp))
            EnvironmentSummaryCard(it)
        }
    }
}

/**
 * The caller's modifier comes first in the chain, so a weight passed from the Row still applies
 * before the fixed 44dp height and the click area.
 */
@Composable
private fun CompactActionChip(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier
            .height(44.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        color = Color.White.copy(alpha = 0.08f)
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // The label is drawn at 86% of onSurface opacity on a 8% white surface.
            Text(
                text = text,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.86f),
                style = MaterialTheme.typography.labelLarge
            )
        }
    }
}

@Composable
private fun CompactEnterpriseNote(
    title: String,
    body: String
) {
    // Note cards use white at 4.5% alpha, lighter than the chips, so notes read as passive
    // information.
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = Color.White.copy(alpha = 0.045f)
    ) {
        Column(
            modifier = Modifier.padding(16.dp)
        ) {
            Text(
                text = title,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Medium
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = body,
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.72f),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

@Composable
private fun EnvironmentSummaryCard(payload: EnvironmentPayload) {
    // The body is three lines joined with "\n": relay host, formatted expiry, and whether a
    // certificate pin exists; the pin value itself is never displayed.
    CompactEnterpriseNote(
        title = payload.name,
        body = buildString {
            append("Relay: ${payload.relayHost}").append("\n")
            append("Expires: ${formatExpiry(payload.expiresAt)}").append("\n")
            // A null pin and a blank pin both count as not supplied.
            append(if (payload.pin.isNullOrBlank()) "Certificate pin: not supplied" else "Certificate pin: supplied")
        }
    )
}

// expiresAt is in epoch seconds; zero or less means the invite never expires.
private fun formatExpiry(expiresAt: Long): String {
    // For example, an expiresAt of 0 or -5 yields "No expiry" without creating a formatter.
    if (expiresAt <= 0) return "No expiry"
    // Uses the device's default locale and time zone, with a medium date style and a short time
    // style.
    val formatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
    // Seconds are scaled to the milliseconds Date expects, so 60 becomes 60000.
    return formatter.format(Date(expiresAt * 1000))
}
