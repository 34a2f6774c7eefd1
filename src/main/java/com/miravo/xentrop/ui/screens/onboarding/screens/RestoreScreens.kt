/*
 * Draws the restore part of onboarding as three public screens: a chooser between device transfer
 * and .xbk file recovery, a two-phase file import screen, and a success summary. Each screen draws
 * only the state it is given and reports taps through callbacks, while private composables build
 * the cards, rows and notes they share. The import screen switches phase on whether restorePreview
 * is null. With no preview, the user picks a file and enters a password, and the primary button
 * hands the Uri to the caller for checking. Once a preview arrives, the same button confirms the
 * restore and a review card lists the preview's counts. Only the picked Uri, its display name and
 * password visibility live in this file; password, loading, error, status and preview all come
 * from the caller.
 */
package com.miravo.xentrop.ui.screens.onboarding.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.FileOpen
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.miravo.xentrop.ui.components.TerraOnboardingActionScaffold
import com.miravo.xentrop.ui.components.TerraOnboardingScaffold
import com.miravo.xentrop.ui.components.TerraPrimaryButton
import com.miravo.xentrop.ui.components.TerraTextButton
import com.miravo.xentrop.ui.components.TerraTextField
import com.miravo.xentrop.ui.screens.onboarding.OnboardingRestorePreview
import com.miravo.xentrop.ui.theme.Ton618Dark

/**
 * Entry screen of the restore branch; it keeps no state and only tells the caller which route was
 * tapped, or that back was pressed.
 */
@Composable
fun RestoreMethodScreen(
    onImportFile: () -> Unit,
    onQrTransfer: () -> Unit,
    onBack: () -> Unit
) {
    TerraOnboardingScaffold(
        title = "Restore access",
        subtitle = "Recover your Xentrop identity and chat database from a device you own or a .xbk file.",
        onBack = onBack
    ) {
        // Flagged primary, so this card draws with higher fill, border, icon and eyebrow alpha
        // than the file card below it.
        RestoreRouteCard(
            icon = Icons.Filled.QrCode,
            eyebrow = "DEVICE CONTINUITY",
            title = "Old phone transfer",
            description = "Copy identity, chats, calls, and media references. Original media files stay local.",
            primary = true,
            onClick = onQrTransfer
        )

        Spacer(Modifier.height(12.dp))

        RestoreRouteCard(
            icon = Icons.Filled.FileOpen,
            eyebrow = "USER-OWNED RECOVERY",
            title = ".xbk recovery",
            description = "Import identity and chat database state from storage you control.",
            onClick = onImportFile
        )

        Spacer(Modifier.height(18.dp))

        RestoreTrustNote(
            "Xentrop cannot restore this from relay infrastructure. .xbk preserves account and chat state, not a full local media archive."
        )
    }
}

/**
 * Shared route card with an icon tile on the left, eyebrow, title and description in the middle,
 * and a chevron on the right; the whole surface is the click target. primary changes only alpha
 * values, for example fill 0.060 instead of 0.038 and border 0.140 instead of 0.080, and defaults
 * to false.
 */
@Composable
private fun RestoreRouteCard(
    icon: ImageVector,
    eyebrow: String,
    title: String,
    description: String,
    onClick: () -> Unit,
    primary: Boolean = false
) {
    // clip comes before clickable so the press ripple is bounded by the same 22 dp rounded corners
    // the Surface shape draws; in the reverse order the ripple would show square corners.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(22.dp),
        color = Color.White.copy(alpha = if (primary) 0.060f else 0.038f),
        border = BorderStroke(
            0.7.dp,
            Color.White.copy(alpha = if (primary) 0.140f else 0.080f)
        )
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon tile repeats the card's rounding at a smaller radius and uses the primary
            // flag again for its background, 0.090 versus 0.055 alpha.
            Box(
                modifier = Modifier
                    .size(46.dp)
                    .clip(RoundedCornerShape(15.dp))
                    .background(Color.White.copy(alpha = if (primary) 0.090f else 0.055f))
                    .border(
                        0.6.dp,
                        Color.White.copy(alpha = 0.110f),
                        RoundedCornerShape(15.dp)
                    ),
                contentAlignment = Alignment.Center
            ) {
                // contentDescription is null, so accessibility services treat the icon as
                // decorative and rely on the texts beside it.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = Ton618Dark.textPrimary.copy(alpha = if (primary) 0.92f else 0.72f)
                )
            }

            Spacer(Modifier.width(14.dp))

            // weight(1f) gives the text column all the width left after the tile, spacer and
            // chevron, so a long description wraps instead of pushing the chevron off the card.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = eyebrow,
                    style = MaterialTheme.typography.labelSmall.copy(
                        fontSize = 10.sp,
                        fontWeight = FontWeight.W300,
                        letterSpacing = 1.3.sp,
                        lineHeight = 13.sp
                    ),
                    color = Ton618Dark.textSecondary.copy(alpha = if (primary) 0.68f else 0.48f)
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontSize = 17.sp,
                        fontWeight = FontWeight.W300,
                        lineHeight = 22.sp
                    ),
                    color = Ton618Dark.textPrimary.copy(alpha = 0.92f)
                )
                Spacer(Modifier.height(3.dp))
                Text(
                    text = description,
                    style = MaterialTheme.typography.bodySmall.copy(
                        lineHeight = 18.sp
                    ),
                    color = Ton618Dark.textSecondary.copy(alpha = 0.62f)
                )
            }

            Icon(
                imageVector = Icons.Filled.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Ton618Dark.textSecondary.copy(alpha = 0.34f)
            )
        }
    }
}

/**
 * Low-contrast note that closes all three public screens; each caller supplies the sentence, and
 * the note only styles it.
 */
@Composable
private fun RestoreTrustNote(text: String) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = Color.White.copy(alpha = 0.026f),
        border = BorderStroke(0.5.dp, Color.White.copy(alpha = 0.065f))
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
            style = MaterialTheme.typography.bodySmall.copy(
                fontSize = 12.sp,
                fontWeight = FontWeight.Normal,
                lineHeight = 18.sp
            ),
            color = Ton618Dark.textSecondary.copy(alpha = 0.58f)
        )
    }
}

/**
 * Two-phase .xbk import screen. In pick phase the user chooses a file and types a password, and
 * the primary button calls onFileSelected. When the caller supplies restorePreview, the screen
 * enters review phase, and the same button calls onConfirmRestore. Phase depends only on
 * restorePreview being non-null; isLoading disables input in both phases.
 */
@Composable
fun RestoreImportScreen(
    password: String,
    isLoading: Boolean,
    error: String?,
    restoreStatus: String,
    restorePreview: OnboardingRestorePreview?,
    onPasswordChange: (String) -> Unit,
    onFileSelected: (Uri) -> Unit,
    onConfirmRestore: () -> Unit,
    onCancelPreview: () -> Unit,
    onBack: () -> Unit
) {
    // Held with remember rather than rememberSaveable, so the picked Uri and name are lost if the
    // screen leaves composition or the activity is recreated.
    var selectedUri by remember { mutableStateOf<Uri?>(null) }
    var selectedFileName by remember { mutableStateOf<String?>(null) }
    // Local toggle passed down to RestorePasswordCard, which flips it through
    // onTogglePasswordVisible; it starts hidden.
    var passwordVisible by remember { mutableStateOf(false) }

    // OpenDocument returns a Uri, or null when the user backs out of the picker; on null the
    // earlier selection, if any, is kept unchanged.
    val filePicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) {
            selectedUri = uri
            // The display name is the part after the last slash of the decoded last path segment.
            // A segment of primary:Download/backup.xbk gives backup.xbk, and a segment with no
            // slash is used whole. A Uri with no path segments falls back to the fixed label.
            selectedFileName = uri.lastPathSegment?.substringAfterLast("/") ?: "backup file"
        }
    }

    // While isLoading is true, null is passed instead of onBack, so the scaffold gets no back
    // callback during a check or a restore.
    TerraOnboardingActionScaffold(
        title = ".xbk recovery",
        subtitle = "Unlock a recovery file from storage you control.",
        onBack = if (isLoading) null else onBack,
        actionContent = {
            Column {
                // In review phase the button's enabled state depends only on isLoading. In pick
                // phase it also needs a picked file and a password of at least 6 characters. With
                // a file picked, a 5-character password such as abc12 keeps it disabled, and
                // abc123 enables it.
                TerraPrimaryButton(
                    text = when {
                        // The combined preview-and-loading case is tested first so a running
                        // restore reads Restoring...; without a preview, loading means the file
                        // check is in progress.
                        restorePreview != null && isLoading -> "Restoring..."
                        restorePreview != null -> "Restore backup"
                        isLoading -> "Checking..."
                        else -> "Check backup"
                    },
                    onClick = {
                        if (restorePreview != null) {
                            // With a preview present the tap confirms; otherwise it sends the
                            // picked Uri for checking, and with no Uri picked it does nothing.
                            onConfirmRestore()
                        } else if (selectedUri != null) {
                            // The !! is needed because selectedUri is a delegated var, which
                            // Kotlin cannot smart-cast even right after the null check.
                            onFileSelected(selectedUri!!)
                        }
                    },
                    enabled = if (restorePreview != null) !isLoading
                    else !isLoading && selectedUri != null && password.length >= 6,
                    modifier = Modifier.fillMaxWidth()
                )
                // Offered only in review phase. It calls onCancelPreview and clears the local
                // selection in one tap, so the screen returns to pick phase with no file chosen
                // instead of a stale Uri ready to re-check. The hoisted password is not touched
                // here.
                if (restorePreview != null) {
                    Spacer(Modifier.height(10.dp))
                    TerraTextButton(
                        text = "Choose different file",
                        onClick = {
                            onCancelPreview()
                            selectedUri = null
                            selectedFileName = null
                        },
                        enabled = !isLoading,
                        modifier = Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.62f)
                    )
                }
            }
        }
    ) {
        RestoreImportHero()

        Spacer(Modifier.height(18.dp))

        RestoreFileCard(
            selectedFileName = selectedFileName,
            enabled = !isLoading && restorePreview == null,
            onClick = { filePicker.launch(arrayOf("application/octet-stream", "*/*")) }
        )

        // The password card appears only in pick phase; once a preview exists, the password can no
        // longer be edited from this screen.
        if (restorePreview == null) {
            Spacer(Modifier.height(14.dp))
            RestorePasswordCard(
                password = password,
                passwordVisible = passwordVisible,
                enabled = !isLoading,
                onPasswordChange = onPasswordChange,
                onTogglePasswordVisible = { passwordVisible = !passwordVisible }
            )
        }

        // The status card shows when there is an error or a non-empty status. If both are set, the
        // error wins, because RestoreStatusCard renders error ?: restoreStatus.
        if (error != null || restoreStatus.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            RestoreStatusCard(error = error, restoreStatus = restoreStatus)
        }

        if (restorePreview != null) {
            Spacer(Modifier.height(18.dp))
            // Rendered only when a preview exists; this is the card the user reviews before
            // confirming.
            RestoreReviewCard(restorePreview)
        }

        Spacer(Modifier.height(16.dp))
        // The note follows the phase: before a preview it says a check changes nothing, and after
        // one it lists what confirming restores.
        RestoreTrustNote(
            if (restorePreview == null) {
                "Checking validates the file. Nothing changes until you review and confirm."
            } else {
                "Confirming restores identity, contacts, chats, calls, and local history from this file."
            }
        )
    }
}

@Composable
private fun RestoreImportHero() {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = Color.White.copy(alpha = 0.045f),
        border = BorderStroke(0.7.dp, Color.White.copy(alpha = 0.090f))
    ) {

    }
}

/**
 * Tappable card that opens the file picker. selected comes only from whether a name exists, and it
 * switches the icon, the heading, the subtitle and every alpha value. With enabled false,
 * clickable ignores taps, but the card still draws normally.
 */
@Composable
private fun RestoreFileCard(
    selectedFileName: String?,
    enabled: Boolean,
    onClick: () -> Unit
) {
    val selected = selectedFileName != null

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .clickable(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(20.dp),
        color = Color.White.copy(alpha = if (selected) 0.055f else 0.035f),
        border = BorderStroke(
            0.7.dp,
            Color.White.copy(alpha = if (selected) 0.130f else 0.080f)
        )
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color.White.copy(alpha = if (selected) 0.090f else 0.055f)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = if (selected) Icons.Filled.CheckCircle else Icons.Filled.FolderOpen,
                    contentDescription = null,
                    modifier = Modifier.size(21.dp),
                    tint = Ton618Dark.textPrimary.copy(alpha = if (selected) 0.86f else 0.62f)
                )
            }

            Spacer(Modifier.width(13.dp))

            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = if (selected) "Selected file" else "Choose .xbk file",
                    style = MaterialTheme.typography.labelMedium.copy(
                        fontWeight = FontWeight.W300,
                        letterSpacing = 0.5.sp
                    ),
                    color = Ton618Dark.textPrimary.copy(alpha = 0.84f)
                )
                Spacer(Modifier.height(2.dp))
                // Shows the picked name, or a hint about possible storage locations when nothing
                // is picked.
                Text(
                    text = selectedFileName ?: "Local storage, drive, USB, or offline vault",
                    style = MaterialTheme.typography.bodySmall.copy(
                        lineHeight = 17.sp
                    ),
                    color = Ton618Dark.textSecondary.copy(alpha = 0.56f)
                )
            }
        }
    }
}

/**
 * Stateless password input. Value, visibility and enabled state come from RestoreImportScreen, and
 * every edit goes straight to the caller through onPasswordChange.
 */
@Composable
private fun RestorePasswordCard(
    password: String,
    passwordVisible: Boolean,
    enabled: Boolean,
    onPasswordChange: (String) -> Unit,
    onTogglePasswordVisible: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = Color.White.copy(alpha = 0.035f),
        border = BorderStroke(0.6.dp, Color.White.copy(alpha = 0.080f))
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = "Backup password",
                style = MaterialTheme.typography.labelMedium.copy(
                    fontWeight = FontWeight.W300,
                    letterSpacing = 0.8.sp
                ),
                color = Ton618Dark.textPrimary.copy(alpha = 0.82f)
            )

            Spacer(Modifier.height(12.dp))

            // PasswordVisualTransformation masks characters only on screen, and the text sent to
            // onPasswordChange is unmasked. KeyboardType.Password asks the input method for
            // password entry mode.
            TerraTextField(
                value = password,
                onValueChange = onPasswordChange,
                label = "Password",
                enabled = enabled,
                visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                trailingIcon = {
                    PasswordTogglePill(
                        passwordVisible = passwordVisible,
                        onToggle = onTogglePasswordVisible,
                        enabled = enabled
                    )
                }
            )
        }
    }
}

/**
 * Single message card. isError depends only on error being non-null and selects the theme's error
 * colors for fill, border and text. Otherwise restoreStatus appears in a neutral white card with
 * primary-colored text.
 */
@Composable
private fun RestoreStatusCard(
    error: String?,
    restoreStatus: String
) {
    val isError = error != null

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = if (isError) {
            MaterialTheme.colorScheme.error.copy(alpha = 0.080f)
        } else {
            Color.White.copy(alpha = 0.030f)
        },
        border = BorderStroke(
            0.5.dp,
            if (isError) {
                MaterialTheme.colorScheme.error.copy(alpha = 0.180f)
            } else {
                Color.White.copy(alpha = 0.070f)
            }
        )
    ) {
        Text(
            text = error ?: restoreStatus,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            style = MaterialTheme.typography.bodySmall.copy(
                lineHeight = 18.sp
            ),
            color = if (isError) {
                MaterialTheme.colorScheme.error.copy(alpha = 0.92f)
            } else {
                MaterialTheme.colorScheme.primary.copy(alpha = 0.82f)
            }
        )
    }
}

/**
 * Lists the preview's counts in a fixed order, from contacts to media records. A divider sits
 * between each pair of rows, with none after the last.
 */
@Composable
private fun RestoreReviewCard(preview: OnboardingRestorePreview) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        color = Color.White.copy(alpha = 0.045f),
        border = BorderStroke(0.7.dp, Color.White.copy(alpha = 0.100f))
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = "Ready to restore",
                style = MaterialTheme.typography.titleMedium.copy(
                    fontSize = 18.sp,
                    fontWeight = FontWeight.W300
                ),
                color = Ton618Dark.textPrimary.copy(alpha = 0.92f)
            )
            Spacer(Modifier.height(8.dp))
            // Header built from preview.version and preview.scopeLabel joined by a dash; for
            // version 3 it reads Version 3 followed by the scope label.
            Text(
                text = "Version ${preview.version} - ${preview.scopeLabel}",
                style = MaterialTheme.typography.bodySmall.copy(lineHeight = 18.sp),
                color = Ton618Dark.textSecondary.copy(alpha = 0.58f)
            )
            Spacer(Modifier.height(12.dp))
            RestoreReviewLine("Contacts", preview.contacts)
            RestoreReviewDivider()
            RestoreReviewLine("Conversations", preview.conversations)
            RestoreReviewDivider()
            RestoreReviewLine("Messages", preview.messages)
            RestoreReviewDivider()
            RestoreReviewLine("Calls", preview.calls)
            RestoreReviewDivider()
            RestoreReviewLine("Media records", preview.mediaFiles)
            Spacer(Modifier.height(14.dp))
            Text(
                text = "This will apply the selected backup to this device.",
                style = MaterialTheme.typography.bodySmall.copy(lineHeight = 18.sp),
                color = Ton618Dark.textSecondary.copy(alpha = 0.58f)
            )
        }
    }
}

/**
 * SpaceBetween pushes the label to the left edge and the count to the right. The Int is printed
 * with plain toString, so 1200 appears as 1200 with no digit grouping.
 */
@Composable
private fun RestoreReviewLine(label: String, value: Int) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodySmall.copy(lineHeight = 20.sp),
            color = Ton618Dark.textSecondary.copy(alpha = 0.64f)
        )
        Text(
            text = value.toString(),
            style = MaterialTheme.typography.bodySmall.copy(
                fontWeight = FontWeight.W300,
                lineHeight = 20.sp
            ),
            color = Ton618Dark.textPrimary.copy(alpha = 0.86f)
        )
    }
}

/**
 * Shared by the review and success cards; its 7 dp vertical padding sets the spacing between rows.
 */
@Composable
private fun RestoreReviewDivider() {
    HorizontalDivider(
        modifier = Modifier.padding(vertical = 7.dp),
        thickness = 0.5.dp,
        color = Color.White.copy(alpha = 0.080f)
    )
}


/**
 * Final screen of the restore branch. No onBack argument is passed to the scaffold, and the only
 * action is onContinue.
 */
@Composable
fun RestoreSuccessScreen(
    restoredCount: Int,
    onContinue: () -> Unit
) {
    TerraOnboardingActionScaffold(
        title = "Access restored",
        subtitle = "Your Xentrop identity is ready on this device.",
        actionContent = {
            TerraPrimaryButton(
                text = "Enter Xentrop",
                onClick = onContinue,
                modifier = Modifier.fillMaxWidth()
            )
        }
    ) {
        RestoreSuccessCard(restoredCount = restoredCount)
        Spacer(Modifier.height(16.dp))
        RestoreTrustNote(
            "Restore complete. Notification and call readiness checks continue next."
        )
    }
}

/**
 * Summary of the finished restore. Only the contacts row depends on input; the identity and local
 * history rows show fixed text.
 */
@Composable
private fun RestoreSuccessCard(restoredCount: Int) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = Color.White.copy(alpha = 0.050f),
        border = BorderStroke(0.7.dp, Color.White.copy(alpha = 0.110f))
    ) {
        Column(modifier = Modifier.padding(18.dp)) {
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.080f)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Filled.CheckCircle,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = Ton618Dark.textPrimary.copy(alpha = 0.86f)
                )
            }

            Spacer(Modifier.height(18.dp))

            Text(
                text = "Private environment ready",
                style = MaterialTheme.typography.titleMedium.copy(
                    fontSize = 18.sp,
                    fontWeight = FontWeight.W300
                ),
                color = Ton618Dark.textPrimary.copy(alpha = 0.92f)
            )

            Spacer(Modifier.height(12.dp))

            RestoreSuccessLine("Identity", "Restored")
            RestoreReviewDivider()
            // A positive restoredCount is shown as a count, so 12 gives 12 recovered; zero or a
            // negative value shows Ready instead.
            RestoreSuccessLine("Contacts", if (restoredCount > 0) "$restoredCount recovered" else "Ready")
            RestoreReviewDivider()
            RestoreSuccessLine("Local history", "Applied where available")
        }
    }
}

/**
 * Same row layout as RestoreReviewLine, but it takes a String value instead of an Int and centers
 * the two texts vertically instead of aligning them to the top.
 */
@Composable
private fun RestoreSuccessLine(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodySmall.copy(lineHeight = 20.sp),
            color = Ton618Dark.textSecondary.copy(alpha = 0.62f)
        )
        Text(
            text = value,
            style = MaterialTheme.typography.bodySmall.copy(
                fontWeight = FontWeight.W300,
                lineHeight = 20.sp
            ),
            color = Ton618Dark.textPrimary.copy(alpha = 0.86f)
        )
    }
}
