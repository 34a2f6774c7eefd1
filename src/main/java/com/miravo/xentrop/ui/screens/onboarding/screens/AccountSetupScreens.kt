/*
 * Draws the three account setup steps of onboarding: the phone number, the one-time code and the
 * profile. The screens keep no state except the picked photo. They show the values passed in and
 * report every edit and press through callbacks, so the caller stores the values and moves between
 * steps. While isLoading is true, each screen passes null as its back action and turns off its
 * main button. SetupNote and SetupStatusText give these steps and the permission steps a shared
 * look for explanations and status lines.
 */
package com.miravo.xentrop.ui.screens.onboarding.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.miravo.xentrop.ui.components.TerraAvatar
import com.miravo.xentrop.ui.components.TerraAvatarSize
import com.miravo.xentrop.ui.components.TerraCodeInput
import com.miravo.xentrop.ui.components.TerraOnboardingActionScaffold
import com.miravo.xentrop.ui.components.TerraPhoneField
import com.miravo.xentrop.ui.components.TerraPrimaryButton
import com.miravo.xentrop.ui.components.TerraTextButton
import com.miravo.xentrop.ui.components.TerraTextField
import com.miravo.xentrop.ui.theme.Ton618Dark

/**
 * Public setup, first step: the phone number the one-time code is sent to. Sending needs a number
 * and nothing in progress.
 */
@Composable
fun PhoneNumberScreen(
    phoneNumber: String,
    countryCode: String,
    isLoading: Boolean,
    error: String?,
    onPhoneNumberChange: (String) -> Unit,
    onCountryCodeChange: (String) -> Unit,
    onSendCode: () -> Unit,
    onBack: () -> Unit
) {
    // Computed once so the button and the keyboard's Done action follow the same rule. A blank or
    // whitespace-only number blocks sending, and so does a send already running; for example, "  "
    // with isLoading false gives false.
    val canSend = phoneNumber.isNotBlank() && !isLoading

    // onBack is passed as null while a code is being sent, so the scaffold has no back action to
    // run. At the same time the button label switches to "Sending...".
    TerraOnboardingActionScaffold(
        title = "Your phone number",
        subtitle = "A one-time code confirms the number belongs to you.",
        onBack = if (isLoading) null else onBack,
        actionContent = {
            TerraPrimaryButton(
                text = if (isLoading) "Sending..." else "Send code",
                onClick = onSendCode,
                enabled = canSend,
                isLoading = isLoading
            )
        }
    ) {
        // Any non-null error both marks the field and shows the message under it, and the field
        // locks while sending. Done on the keyboard checks canSend again, so pressing it on an
        // empty number does not call onSendCode.
        TerraPhoneField(
            value = phoneNumber,
            onValueChange = onPhoneNumberChange,
            countryCode = countryCode,
            isError = error != null,
            errorMessage = error,
            enabled = !isLoading,
            onDone = { if (canSend) onSendCode() },
            onCountryCodeChange = onCountryCodeChange
        )
        Spacer(Modifier.height(16.dp))
        // A fixed explanation under the field; SetupNote is the same card the permission steps
        // use.
        SetupNote(
            title = "Your identity stays on this phone",
            body = "The number is only checked once. Messages are encrypted with keys created on this device."
        )
    }
}

/**
 * The six-digit code sent to [phoneNumber]. A full code is checked as soon as it is typed; resend
 * opens once the countdown reaches zero.
 */
@Composable
fun VerificationScreen(
    phoneNumber: String,
    code: String,
    isLoading: Boolean,
    error: String?,
    resendCountdown: Int,
    onCodeChange: (String) -> Unit,
    onResend: () -> Unit,
    onBack: () -> Unit
) {
    // The resend button reads its state from resendCountdown. While the count is above zero it
    // shows the seconds left and stays disabled; for example, 27 gives "Resend code in 27s". It is
    // enabled only at exactly 0 with no check in progress.
    TerraOnboardingActionScaffold(
        title = "Enter the code",
        subtitle = "Sent by SMS to $phoneNumber",
        onBack = if (isLoading) null else onBack,
        actionContent = {
            TerraTextButton(
                text = if (resendCountdown > 0) "Resend code in ${resendCountdown}s" else "Resend code",
                onClick = onResend,
                modifier = Modifier.fillMaxWidth(),
                enabled = resendCountdown == 0 && !isLoading,
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.62f)
            )
        }
    ) {
        // isError turns on for any non-null error. Unlike the phone field, no enabled flag is
        // passed to this input.
        TerraCodeInput(
            code = code,
            onCodeChange = onCodeChange,
            isError = error != null
        )

        // The progress line and the error line are independent. If isLoading and error are both
        // set, both lines show, with "Verifying..." first.
        if (isLoading) {
            Spacer(Modifier.height(16.dp))
            SetupStatusText(text = "Verifying...", color = MaterialTheme.colorScheme.primary)
        }

        // let runs only for a non-null error, and the message is shown as given, in the theme's
        // error colour.
        error?.let {
            Spacer(Modifier.height(16.dp))
            SetupStatusText(text = it, color = MaterialTheme.colorScheme.error)
        }
    }
}

/**
 * Name, status and an optional photo for the new identity. Continue needs a name that is not
 * blank. The photo is picked here and handed over through onPhotoSelected; onPhotoClick is told of
 * the tap first.
 */
@Composable
fun ProfileSetupScreen(
    displayName: String,
    statusMessage: String,
    isLoading: Boolean,
    onNameChange: (String) -> Unit,
    onStatusChange: (String) -> Unit,
    onPhotoClick: () -> Unit,
    onPhotoSelected: (Uri?) -> Unit,
    onBack: () -> Unit,
    onContinue: () -> Unit
) {
    // Only the picked photo's Uri is kept here, to show it; saving it is the caller's.
    var photoUri by remember { mutableStateOf<Uri?>(null) }
    // The picker returns null when the user backs out. A null keeps the last shown photo, but
    // onPhotoSelected still receives it, so the caller also learns of a cancelled pick.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) photoUri = uri
        onPhotoSelected(uri)
    }

    // Continue needs a name that is not blank, so "   " keeps it disabled. The status may stay
    // empty.
    TerraOnboardingActionScaffold(
        title = "Your profile",
        subtitle = "This is how your contacts see you.",
        onBack = if (isLoading) null else onBack,
        actionContent = {
            TerraPrimaryButton(
                text = "Continue",
                onClick = onContinue,
                enabled = displayName.isNotBlank() && !isLoading,
                isLoading = isLoading
            )
        }
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // ifBlank gives the avatar "?" while the name is empty or only spaces. Once a photo is
            // picked, its Uri is passed as a string for imageUrl.
            TerraAvatar(
                displayName = displayName.ifBlank { "?" },
                modifier = Modifier.clickable(enabled = !isLoading) {
                    // onPhotoClick runs before the picker opens. The tap is disabled while
                    // isLoading, so neither call happens then.
                    onPhotoClick()
                    photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                },
                size = TerraAvatarSize.XLarge,
                imageUrl = photoUri?.toString()
            )
            Spacer(Modifier.height(8.dp))
            // The caption follows photoUri, which changes only on a non-null pick, so a cancelled
            // pick still shows "Change photo".
            Text(
                text = if (photoUri == null) "Add a photo" else "Change photo",
                color = Ton618Dark.textSecondary.copy(alpha = 0.58f),
                style = MaterialTheme.typography.labelSmall,
                textAlign = TextAlign.Center
            )
        }

        Spacer(Modifier.height(20.dp))
        // Name and status fields are both single-line and lock while isLoading; only the name
        // decides whether Continue is enabled.
        TerraTextField(
            value = displayName,
            onValueChange = onNameChange,
            label = "Display name",
            placeholder = "Your name",
            singleLine = true,
            enabled = !isLoading
        )
        Spacer(Modifier.height(12.dp))
        TerraTextField(
            value = statusMessage,
            onValueChange = onStatusChange,
            label = "Status",
            singleLine = true,
            enabled = !isLoading
        )
    }
}

/**
 * Draws a full-width rounded card with a faint white tint and a thin border, holding a
 * medium-weight title above a dimmer body with 18 sp line height.
 */
@Composable
internal fun SetupNote(
    title: String,
    body: String
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = Color.White.copy(alpha = 0.045f),
        border = BorderStroke(0.5.dp, Color.White.copy(alpha = 0.065f))
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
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
                style = MaterialTheme.typography.bodySmall.copy(lineHeight = 18.sp)
            )
        }
    }
}

/**
 * A status line below the code input. The caller passes the colour, so one style serves both the
 * progress text and the error.
 */
@Composable
private fun SetupStatusText(text: String, color: Color) {
    Text(
        text = text,
        color = color,
        style = MaterialTheme.typography.bodySmall.copy(lineHeight = 18.sp)
    )
}
