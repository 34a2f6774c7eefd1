/*
 * Renders the onboarding step where the user picks a backup password and then saves a local .xbk
 * recovery file or skips. BackupSetupScreen holds no state of its own: the caller supplies the
 * password text, loading flag, error, status and progress, and receives edits, the chosen file
 * Uri, skip and back through callbacks. The screen checks the password locally to enable saving,
 * then opens the system create-document picker and passes the returned Uri to onCreateBackup,
 * which does any file writing. The private composables draw a static intro card, the password card
 * with progress and messages, and a closing note.
 */
package com.miravo.xentrop.ui.screens.onboarding.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.miravo.xentrop.ui.components.TerraOnboardingActionScaffold
import com.miravo.xentrop.ui.components.TerraPrimaryButton
import com.miravo.xentrop.ui.components.TerraTextButton
import com.miravo.xentrop.ui.components.TerraTextField
import com.miravo.xentrop.ui.theme.Ton618Dark
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Lays out the backup step inside the onboarding scaffold, with the save and skip buttons as its
 * action content and the hero, password card and note as its body.
 */
@Composable
fun BackupSetupScreen(
    password: String,
    passwordConfirm: String,
    isLoading: Boolean,
    error: String?,
    status: String,
    progress: Float?,
    onPasswordChange: (String) -> Unit,
    onPasswordConfirmChange: (String) -> Unit,
    onCreateBackup: (Uri) -> Unit,
    onSkip: () -> Unit,
    onBack: () -> Unit
) {
    // The password needs at least six characters and must equal the confirmation exactly, case
    // included. For example, "abc123" with "abc123" passes, "abc12" fails on length even when
    // matched, and "abc123" with "ABC123" fails.
    val isPasswordValid = password.length >= 6 && password == passwordConfirm
    // Saving is blocked while a save is running, so this button cannot start a second one until
    // the caller clears isLoading.
    val canCreateBackup = !isLoading && isPasswordValid

    // Registered during composition so it survives recomposition. The picker returns null when the
    // user cancels, and in that case nothing is reported.
    val createDocumentLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("application/octet-stream")
    ) { uri: Uri? ->
        if (uri != null) {
            // Only the destination Uri is handed on; the password is not, so the caller has to use
            // the same password state it passed into this screen.
            onCreateBackup(uri)
        }
    }

    // While isLoading is true, null is passed in place of onBack, so the scaffold gets no back
    // action during a save.
    TerraOnboardingActionScaffold(
        title = "User-owned recovery",
        subtitle = "Create the recovery artifact that stays under your control.",
        onBack = if (isLoading) null else onBack,
        actionContent = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The file name is built at click time from the device's default time zone, down
                // to the second, so two saves in the same second suggest the same name. Locale.US
                // keeps the digits ASCII whatever the device language. The picker may still let
                // the user rename the file.
                TerraPrimaryButton(
                    text = if (isLoading) "Saving..." else "Save .xbk",
                    onClick = {
                        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
                        createDocumentLauncher.launch("xentrop_backup_$timestamp.xbk")
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canCreateBackup
                )

                Spacer(modifier = Modifier.height(10.dp))

                // Skip is disabled during a save and drawn at 62% alpha so it reads as secondary
                // to the save button.
                TerraTextButton(
                    text = "Skip for now",
                    onClick = onSkip,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isLoading,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.62f)
                )
            }
        }
    ) {
        BackupRecoveryHero()

        Spacer(modifier = Modifier.height(20.dp))

        // Receives every input except the callbacks for save, skip and back, which stay with the
        // action buttons above.
        BackupPasswordCard(
            password = password,
            passwordConfirm = passwordConfirm,
            isLoading = isLoading,
            error = error,
            status = status,
            progress = progress,
            onPasswordChange = onPasswordChange,
            onPasswordConfirmChange = onPasswordConfirmChange
        )

        Spacer(modifier = Modifier.height(16.dp))

        BackupBoundaryNote()
    }
}

/**
 * Static intro card with fixed text; it reads no parameters or state.
 */
@Composable
private fun BackupRecoveryHero() {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = Color.White.copy(alpha = 0.045f),
        border = BorderStroke(0.7.dp, Color.White.copy(alpha = 0.09f))
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Local .xbk recovery",
                color = Color.White,
                style = MaterialTheme.typography.titleLarge.copy(
                    fontWeight = FontWeight.W300,
                    lineHeight = 28.sp
                )
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "Save a password-protected recovery file now, or continue and create one later from Settings.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium.copy(
                    lineHeight = 22.sp,
                    letterSpacing = 0.4.sp
                )
            )
        }
    }
}

/**
 * Shows the two password fields plus optional progress, error and status lines. Both fields are
 * disabled while loading, so the password cannot change after a save has started.
 */
@Composable
private fun BackupPasswordCard(
    password: String,
    passwordConfirm: String,
    isLoading: Boolean,
    error: String?,
    status: String,
    progress: Float?,
    onPasswordChange: (String) -> Unit,
    onPasswordConfirmChange: (String) -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = Color.White.copy(alpha = 0.035f),
        border = BorderStroke(0.6.dp, Color.White.copy(alpha = 0.08f))
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Backup password",
                color = Ton618Dark.textPrimary.copy(alpha = 0.82f),
                style = MaterialTheme.typography.labelMedium.copy(
                    fontWeight = FontWeight.W300,
                    letterSpacing = 0.8.sp
                )
            )

            Spacer(modifier = Modifier.height(12.dp))

            // The Password keyboard type and PasswordVisualTransformation mask the typed
            // characters; the underlying value is passed through unchanged.
            TerraTextField(
                value = password,
                onValueChange = onPasswordChange,
                placeholder = "Create password",
                enabled = !isLoading,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password
                ),
                visualTransformation = PasswordVisualTransformation()
            )

            Spacer(modifier = Modifier.height(12.dp))

            TerraTextField(
                value = passwordConfirm,
                onValueChange = onPasswordConfirmChange,
                placeholder = "Confirm password",
                enabled = !isLoading,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password
                ),
                visualTransformation = PasswordVisualTransformation()
            )

            // A null progress hides the bar entirely. Other values are clamped into 0..1, so 1.3
            // draws as full and -0.2 as empty. The 999dp corner clip rounds the ends of the 3dp
            // bar fully.
            if (progress != null) {
                Spacer(modifier = Modifier.height(14.dp))
                LinearProgressIndicator(
                    progress = { progress.coerceIn(0f, 1f) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(3.dp)
                        .clip(RoundedCornerShape(999.dp)),
                    color = MaterialTheme.colorScheme.primary,
                    trackColor = Color.White.copy(alpha = 0.08f)
                )
            }

            // Error and status are independent and can appear together, with the error above. A
            // null error hides its line, but an empty non-null error still adds the spacer and an
            // empty text.
            if (error != null) {
                Spacer(modifier = Modifier.height(10.dp))
                BackupStatusText(
                    text = error,
                    color = MaterialTheme.colorScheme.error
                )
            }

            // Status is hidden only when it is empty, so the caller clears it with an empty string
            // rather than null.
            if (status.isNotEmpty()) {
                Spacer(modifier = Modifier.height(10.dp))
                BackupStatusText(
                    text = status,
                    color = MaterialTheme.colorScheme.primary
                )
            }
        }
    }
}

/**
 * Shared small-text style for the error and status lines; only the colour differs between them.
 */
@Composable
private fun BackupStatusText(
    text: String,
    color: Color
) {
    Text(
        text = text,
        color = color,
        style = MaterialTheme.typography.bodySmall.copy(
            lineHeight = 18.sp
        )
    )
}

/**
 * Static closing card stating where the .xbk file is kept; it takes no parameters.
 */
@Composable
private fun BackupBoundaryNote() {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = Color.White.copy(alpha = 0.025f),
        border = BorderStroke(0.5.dp, Color.White.copy(alpha = 0.065f))
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Local backup",
                color = Color.White.copy(alpha = 0.82f),
                style = MaterialTheme.typography.labelMedium.copy(
                    fontWeight = FontWeight.W300,
                    letterSpacing = 0.6.sp
                )
            )
            Spacer(modifier = Modifier.height(7.dp))
            Text(
                text = "The .xbk file lives in your chosen Android storage location. Xentrop does not upload it.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall.copy(
                    lineHeight = 18.sp,
                    letterSpacing = 0.25.sp
                )
            )
        }
    }
}
