/*
 * Shows and edits the user's own profile, driven by ProfileViewModel's uiState flow. The screen
 * reads that state and sends every change back through view model calls. The avatar opens the
 * system photo picker and hands a chosen image to saveProfilePhoto. The name and status switch
 * between a read view and text fields according to isEditing: startEditing and cancelEditing move
 * between the two views, and saveProfile stores the edits. Phone and identity key cards appear
 * only when those values exist, and tapping the key card copies the key to the clipboard.
 */
package com.miravo.xentrop.ui.screens.profile

import android.content.ClipData
import android.content.ClipboardManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.miravo.xentrop.ui.components.TerraAvatar
import com.miravo.xentrop.ui.components.TerraAvatarSize
import com.miravo.xentrop.ui.components.TerraSettingsScaffold
import com.miravo.xentrop.ui.components.Ton618Glass

/**
 * Own profile: photo, display name and status (edited in place), phone number and the identity
 * key to share. [onSequester] leads to an encrypted backup that keeps this identity safe.
 */
@Composable
fun ProfileScreen(
    onBack: () -> Unit,
    onSequester: () -> Unit = {},
    viewModel: ProfileViewModel = viewModel()
) {
    // collectAsState recomposes the screen each time the view model emits a new uiState.
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // The glass text colours are read once per composition and shared by the rows below.
    val primaryText = Ton618Glass.textColor()
    val secondaryText = Ton618Glass.textSecondary()
    val mutedText = Ton618Glass.textMuted()

    // A cancelled pick returns null and changes nothing. A chosen image goes to saveProfilePhoto
    // together with the context.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) viewModel.saveProfilePhoto(uri, context)
    }

    // A successful save shows once, then the flag is reset so it does not repeat on return.
    LaunchedEffect(uiState.saveSuccess) {
        // The flag is the effect's key, so the effect restarts whenever it changes. The check here
        // makes the restart after clearing do nothing.
        if (uiState.saveSuccess) {
            Toast.makeText(context, "Profile saved", Toast.LENGTH_SHORT).show()
            viewModel.clearSaveSuccess()
        }
    }

    TerraSettingsScaffold(
        title = "Profile",
        onBack = onBack
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 22.dp, vertical = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Box(contentAlignment = Alignment.Center) {
                // ifEmpty gives "?" only for an empty name; a name of spaces is passed as it is,
                // unlike ifBlank in ProfileSetupScreen. Tapping is disabled during an upload, and
                // the spinner is drawn over the avatar in the same Box.
                TerraAvatar(
                    displayName = uiState.displayName.ifEmpty { "?" },
                    modifier = Modifier.clickable(enabled = !uiState.isUploadingPhoto) {
                        photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    },
                    size = TerraAvatarSize.XLarge,
                    imageUrl = uiState.profilePhotoUri
                )
                if (uiState.isUploadingPhoto) {
                    CircularProgressIndicator(modifier = Modifier.size(40.dp), strokeWidth = 2.dp)
                }
            }
            Text(
                text = "Tap the photo to change it",
                color = mutedText,
                style = MaterialTheme.typography.labelSmall
            )

            // In edit mode, each keystroke is written straight to the view model. The name field
            // shows nameError as its supporting text, and Cancel and Save are both disabled while
            // isSaving.
            if (uiState.isEditing) {
                OutlinedTextField(
                    value = uiState.displayName,
                    onValueChange = viewModel::updateDisplayName,
                    label = { Text("Display name") },
                    singleLine = true,
                    isError = uiState.nameError != null,
                    supportingText = uiState.nameError?.let { { Text(it) } },
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = uiState.statusMessage,
                    onValueChange = viewModel::updateStatusMessage,
                    label = { Text("Status") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = viewModel::cancelEditing, enabled = !uiState.isSaving) { Text("Cancel") }
                    Spacer(Modifier.width(8.dp))
                    TextButton(onClick = viewModel::saveProfile, enabled = !uiState.isSaving) {
                        Text(if (uiState.isSaving) "Saving..." else "Save")
                    }
                }
            } else {
                // In read mode, an empty name shows "No name yet". A long name is cut to one line
                // with an ellipsis, while the status has no line limit and wraps.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = uiState.displayName.ifEmpty { "No name yet" },
                            color = primaryText,
                            style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.W300),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Text(
                            text = uiState.statusMessage,
                            color = secondaryText,
                            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.W300)
                        )
                    }
                    // The button's content is the shared editIcon, and pressing it calls
                    // startEditing.
                    IconButton(onClick = viewModel::startEditing, content = ComposableSingletonsProfileScreen.editIcon)
                }
            }

            // The phone card appears only for a non-blank number and joins the country code and
            // number with a space; for example, "+1" and "555" give "+1 555".
            if (uiState.phoneNumber.isNotBlank()) {
                ProfileInfoCard(title = "Phone", value = "${uiState.countryCode} ${uiState.phoneNumber}")
            }

            // The key card and the backup button both depend on the key, so when publicKeyBase64
            // is null neither is shown. Tapping the card puts the key on the clipboard as plain
            // text labelled "Identity key" and shows a toast.
            uiState.publicKeyBase64?.let { key ->
                ProfileInfoCard(
                    title = "Identity key",
                    value = key,
                    onCopy = {
                        context.getSystemService(ClipboardManager::class.java)
                            ?.setPrimaryClip(ClipData.newPlainText("Identity key", key))
                        Toast.makeText(context, "Identity key copied", Toast.LENGTH_SHORT).show()
                    }
                )
                TextButton(onClick = onSequester, modifier = Modifier.fillMaxWidth()) {
                    Text("Back up this identity")
                }
            }

            // Tapping the error text calls clearError, the only way this screen offers to dismiss
            // it.
            uiState.error?.let { error ->
                Text(
                    text = error,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.clickable { viewModel.clearError() }
                )
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * A card with a small title and the value below it. Passing onCopy makes the row clickable and
 * adds the copy icon; with null, the card only displays the value.
 */
@Composable
private fun ProfileInfoCard(title: String, value: String, onCopy: (() -> Unit)? = null) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = Ton618Glass.systemBubbleColor(),
        border = BorderStroke(0.7.dp, Ton618Glass.textMuted().copy(alpha = 0.2f))
    ) {
        // clickable comes before padding in the chain, so the touch area covers the padding too. A
        // plain Modifier stands in when onCopy is null.
        Row(
            modifier = Modifier
                .then(if (onCopy != null) Modifier.clickable(onClick = onCopy) else Modifier)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(title, color = Ton618Glass.textMuted(), style = MaterialTheme.typography.labelSmall)
                // Values longer than two lines, such as a long identity key, are cut with an
                // ellipsis. The full text can be obtained only by copying it.
                Text(
                    value,
                    color = Ton618Glass.textColor(),
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            if (onCopy != null) {
                Spacer(Modifier.width(8.dp))
                // The copy icon comes 8 dp after the text, shown only when onCopy is set, matching
                // the clickable row.
                ComposableSingletonsProfileScreen.copyIcon()
            }
        }
    }
}
