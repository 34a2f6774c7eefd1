/*
 * Renders the You tab as a fixed header above a scrolling column holding a profile card, a QR
 * share panel and a card of navigation rows. Name, status and photo come from preference flows,
 * with the profile view model's state as the fallback or starting value, and one resolved name is
 * passed to every child so they all agree. Nothing here navigates: the card and every row call
 * lambdas supplied by the caller. One theme-dependent palette is built once and passed down
 * explicitly to each private composable.
 */
package com.miravo.xentrop.ui.screens.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Backup
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.ui.components.TerraAvatar
import com.miravo.xentrop.ui.components.TerraAvatarSize
import com.miravo.xentrop.ui.screens.profile.ProfileViewModel
import com.miravo.xentrop.ui.theme.isXentropInDarkTheme
import kotlinx.coroutines.launch

/**
 * The You tab: this identity with its QR code, and the way into profile, settings, backup and
 * device transfer.
 */
@Composable
fun YouScreen(
    onSettings: () -> Unit,
    onProfile: () -> Unit,
    onDevices: () -> Unit,
    onTransferDevice: () -> Unit,
    onBackup: () -> Unit,
    viewModel: ProfileViewModel = viewModel(),
    settingsViewModel: SettingsViewModel = viewModel()
) {
    // Supplies the link and the fallback name, status and photo used below.
    val profile by viewModel.uiState.collectAsState()
    // The card and the QR panel follow what is stored as it changes (Profile edits its own view model), as the bottom bar does.
    val prefs = XentropApp.instance.preferences
    // Starts as null, so until the preference flow emits a value, or whenever it holds null, the
    // ?: below falls back to the view model's name.
    val storedName by prefs.userDisplayName.collectAsState(null)
    val storedStatus by prefs.userStatusMessage.collectAsState(null)
    // The view model's photo is only the starting value here. There is no ?: fallback, so once the
    // flow emits, its value, including null, is what the card and QR panel get.
    val storedPhoto by prefs.userProfilePhotoUri.collectAsState(profile.profilePhotoUri)
    // Resolved once and reused by the card, the QR panel and the shared image, so all three show
    // the same name.
    val displayName = storedName ?: profile.displayName
    val settings by settingsViewModel.uiState.collectAsState()
    val context = LocalContext.current
    // Scope tied to this composition. Work launched in it, such as the image share below, is
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val colors = rememberYouSettingsColors()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.page)
    ) {
        // Kept outside the scrolling column so the title stays fixed. The background comes before
        // statusBarsPadding, so the chrome color also fills the status bar area.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.chrome)
                .statusBarsPadding()
                .padding(horizontal = 22.dp, vertical = 14.dp)
        ) {
            Text(
                text = "YOU",
                color = colors.textPrimary,
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Light, letterSpacing = 1.2.sp)
            )
        }
        // Only this inner column scrolls, beneath the fixed header.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
        ) {
            Spacer(Modifier.height(18.dp))
            // Status follows the same rule as the name: the stored value if present, otherwise the
            // view model's.
            YouProfileCard(
                displayName = displayName,
                statusMessage = storedStatus ?: profile.statusMessage,
                profilePhotoUri = storedPhoto,
                colors = colors,
                onClick = onProfile
            )
            Spacer(Modifier.height(14.dp))
            // The link always comes from the view model. Copy puts it on the clipboard and then
            // shows a short toast. The image share is launched on the screen's scope, so the click
            // returns at once.
            ProfileQrSharePanel(
                link = profile.shareableLink,
                displayName = displayName,
                profilePhotoUri = storedPhoto,
                colors = colors,
                onCopy = { link ->
                    context.getSystemService(ClipboardManager::class.java)
                        ?.setPrimaryClip(ClipData.newPlainText("Xentrop link", link))
                    Toast.makeText(context, "Link copied", Toast.LENGTH_SHORT).show()
                },
                onShareLink = { link -> shareProfileLink(context, link) },
                onShareImage = { link ->
                    scope.launch { shareProfileQrImage(context, link, displayName, storedPhoto) }
                }
            )
            Spacer(Modifier.height(14.dp))
            // The rows stack in the order written, with a divider between each pair and none after
            // the last.
            YouRowsCard(colors) {
                YouRow(Icons.Outlined.Person, "Profile", "Name, photo, and status", colors, onProfile)
                YouDivider(colors)
                // Picks the first non-empty text. For example, an empty backupStatus with a
                // summary present shows the summary, and if both are empty it shows "Not backed
                // up".
                YouRow(Icons.Outlined.Backup, "Backup", settings.backupStatus.ifEmpty { settings.lastBackupSummary.ifEmpty { "Not backed up" } }, colors, onBackup)
                YouDivider(colors)
                YouRow(Icons.Outlined.Devices, "Devices", "This device and linked devices", colors, onDevices)
                YouDivider(colors)
                YouRow(Icons.Outlined.SwapHoriz, "Transfer to new phone", "Move this account to another device", colors, onTransferDevice)
                YouDivider(colors)
                YouRow(Icons.Outlined.Settings, "Settings", "Notifications, privacy, storage, appearance", colors, onSettings)
            }
            Spacer(Modifier.height(32.dp))
        }
    }
}

/**
 * Tappable card with avatar, name, status and a chevron. The whole surface is the click target.
 */
@Composable
private fun YouProfileCard(
    displayName: String,
    statusMessage: String,
    profilePhotoUri: String?,
    colors: YouSettingsColors,
    onClick: () -> Unit
) {
    Surface(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 22.dp),
        shape = RoundedCornerShape(16.dp),
        color = colors.card,
        border = BorderStroke(0.7.dp, colors.border)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // An empty name gives the avatar "?" but gives the text "Your name". The two
            // placeholders differ on purpose of layout only.
            TerraAvatar(displayName = displayName.ifEmpty { "?" }, size = TerraAvatarSize.Large, imageUrl = profilePhotoUri)
            Spacer(Modifier.width(14.dp))
            // weight(1f) lets the text take the space left between avatar and chevron, so long
            // text ellipsizes instead of pushing the chevron out.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = displayName.ifEmpty { "Your name" },
                    color = colors.textPrimary,
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.W300),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(2.dp))
                // Status may take two lines before ellipsizing, while the name takes one.
                Text(
                    text = statusMessage,
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.W300),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Icon(Icons.Outlined.ChevronRight, contentDescription = null, modifier = Modifier.size(18.dp), tint = colors.textMuted)
        }
    }
}

/**
 * Shared rounded container for the navigation rows. Content is placed in a Column, so the rows and
 * dividers passed in stack vertically.
 */
@Composable
private fun YouRowsCard(colors: YouSettingsColors, content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 22.dp),
        shape = RoundedCornerShape(16.dp),
        color = colors.cardAlt,
        border = BorderStroke(0.7.dp, colors.border)
    ) {
        Column { content() }
    }
}

/**
 * One navigation row: a circled icon, a title, a one-line subtitle and a chevron.
 */
@Composable
private fun YouRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    colors: YouSettingsColors,
    onClick: () -> Unit
) {
    // The transparent surface keeps the card's color showing through while making the whole row
    // clickable.
    Surface(onClick = onClick, color = Color.Transparent) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(31.dp)
                    .background(colors.iconSurface, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Icon(icon, contentDescription = null, modifier = Modifier.size(15.dp), tint = colors.textSecondary)
            }
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(title, color = colors.textPrimary, style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.W300))
                Text(subtitle, color = colors.textMuted, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Icon(Icons.Outlined.ChevronRight, contentDescription = null, modifier = Modifier.size(18.dp), tint = colors.textMuted)
        }
    }
}

@Composable
private fun YouDivider(colors: YouSettingsColors) {
    // The start padding comes before the background, so the line is drawn only after the first
    // 57dp. That is 14dp row padding plus the 31dp icon circle plus the 12dp spacer, so each
    // divider begins under the row text.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(0.35.dp)
            .padding(start = 57.dp)
            .background(colors.border)
    )
}

/**
 * Builds the screen's palette for the current theme. Keyed on the dark flag, so the object is
 * rebuilt only when the theme flips, not on every recomposition.
 */
@Composable
private fun rememberYouSettingsColors(): YouSettingsColors {
    val dark = isXentropInDarkTheme()
    return remember(dark) {
        if (dark) {
            YouSettingsColors(
                page = Color.Black,
                chrome = Color.Black,
                card = Color(0xFF0D1014),
                cardAlt = Color(0xFF0D1014),
                border = Color.White.copy(alpha = 0.07f),
                iconSurface = Color.White.copy(alpha = 0.055f),
                textPrimary = Color.White.copy(alpha = 0.92f),
                textSecondary = Color.White.copy(alpha = 0.62f),
                textMuted = Color.White.copy(alpha = 0.36f),
                accent = Color(0xFF5B8DEF),
                destructive = Color(0xFFFF5A66)
            )
        } else {
            // Light palette. It has the same fields as the dark one, so callers never branch on
            // the theme themselves.
            YouSettingsColors(
                page = Color(0xFFD7DEE7),
                chrome = Color(0xFFD7DEE7),
                card = Color(0xFFF4F7FA),
                cardAlt = Color(0xFFF4F7FA),
                border = Color(0xFFAEBAC5).copy(alpha = 0.46f),
                iconSurface = Color.White.copy(alpha = 0.66f),
                textPrimary = Color(0xFF141A21),
                textSecondary = Color(0xFF65717D),
                textMuted = Color(0xFF8A96A3),
                accent = Color(0xFF5B8DEF),
                destructive = Color(0xFFD94854)
            )
        }
    }
}
