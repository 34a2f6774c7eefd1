/*
 * Renders the status screen: a header, the user's own status row, one row per contact story card,
 * and an empty-state message when there are no contact cards. StatusScreen reads uiState from
 * StatusViewModel, asks it to load stories once when it first enters composition, and hands any
 * image picked through the system content picker to uploadStory. Taps are passed up through
 * onViewStory, with "local_user" for the user's own stories or the card's contactId for a contact.
 * MyStatusItem and ContactStoryItem draw the avatar rings and subtitles, and both use
 * formatStoryTime to turn an epoch-millisecond timestamp into a relative label.
 */
package com.miravo.xentrop.ui.screens.status

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.miravo.xentrop.ui.components.TerraAvatar
import com.miravo.xentrop.ui.components.TerraAvatarSize
import com.miravo.xentrop.ui.components.Ton618Glass
import com.miravo.xentrop.ui.theme.TerraDimens
import com.miravo.xentrop.ui.theme.Ton618Typography
import com.miravo.xentrop.ui.theme.isXentropInDarkTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// ═════════════════════════════════════════════════════════════════════════════
// Status Screen
// ═════════════════════════════════════════════════════════════════════════════

@Composable
fun StatusScreen(
    onViewStory: (String) -> Unit,
    viewModel: StatusViewModel = viewModel()
) {
    // collectAsState turns the view model's flow into Compose state, so each new uiState emission
    // recomposes the list below.
    val uiState by viewModel.uiState.collectAsState()
    val isDark = isXentropInDarkTheme()
    val context = LocalContext.current

    // Dynamic theme colors
    val bgColor = MaterialTheme.colorScheme.background
    val dividerColor = Ton618Glass.inputFieldRimColor()
    val textColor = Ton618Glass.textColor()
    val textSecondary = Ton618Glass.textSecondary()
    val iceBlue = Color(0xFFA0C4FF)

    // Image picker for status upload
    val imagePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri != null) {
            // GetContent delivers a null Uri when the picker is dismissed without a choice, so
            // only a real selection reaches uploadStory, together with the context it is given.
            viewModel.uploadStory(context, uri)
        }
    }

    // Keyed on Unit, this effect runs once each time StatusScreen enters composition, not on every
    // recomposition; leaving the screen and coming back loads the stories again.
    LaunchedEffect(Unit) { viewModel.loadStories() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bgColor)
    ) {
        // ── Header ──────────────────────────────────────────────────────
        Column(modifier = Modifier.statusBarsPadding()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = TerraDimens.spacing.lg, vertical = TerraDimens.spacing.md),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "STATUS",
                    style = MaterialTheme.typography.titleMedium,
                    color = textColor,
                    fontWeight = FontWeight.Light,
                    letterSpacing = Ton618Typography.trackingHeadline
                )
            }
            HorizontalDivider(color = dividerColor, thickness = 0.5.dp)
        }

        // ── Status list ─────────────────────────────────────────────────
        LazyColumn(
            contentPadding = PaddingValues(vertical = 8.dp)
        ) {
            // My Status row
            item {
                // lastStoryTime is the newest timestamp among myStories, or null when that list is
                // empty, which makes MyStatusItem fall back to the "Tap to add" subtitle.
                MyStatusItem(
                    myAvatarUrl = null,
                    myName = "You",
                    hasMyStory = uiState.hasMyStories,
                    lastStoryTime = uiState.myStories.maxByOrNull { s -> s.timestamp }?.timestamp,
                    onAddClick = {
                        imagePicker.launch("image/*")
                    },
                    onViewClick = {
                        if (uiState.myStories.isNotEmpty()) {
                            // MyStatusItem calls onViewClick only when hasMyStories is true, but
                            // this lambda checks myStories again. If the flag is true while the
                            // list is empty, the tap opens the image picker instead of an empty
                            // viewer.
                            onViewStory("local_user")
                        } else {
                            imagePicker.launch("image/*")
                        }
                    }
                )
            }

            // Contact stories
            items(uiState.contactStories) { card ->
                ContactStoryItem(
                    avatarUrl = card.avatarUrl,
                    displayName = card.contactName,
                    hasUnviewed = card.hasUnviewed,
                    storyCount = card.storyCount,
                    lastStoryTime = card.lastStoryTime,
                    onClick = {
                        onViewStory(card.contactId)
                    }
                )
            }

            // Empty state for no contact stories
            if (uiState.contactStories.isEmpty()) {
                // The empty-state item is added after the user's own row, so "My status" stays
                // visible even when no contact has posted.
                item {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 48.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Icon(
                                Icons.Default.CameraAlt,
                                contentDescription = null,
                                modifier = Modifier.size(48.dp),
                                tint = textSecondary.copy(alpha = 0.4f)
                            )
                            Spacer(modifier = Modifier.height(12.dp))
                            Text(
                                "No status updates yet",
                                style = MaterialTheme.typography.bodyLarge,
                                color = textSecondary
                            )
                        }
                    }
                }
            }
        }
    }
}

// ── My Status row ──────────────────────────────────────────────────────────

@Composable
private fun MyStatusItem(
    myName: String, myAvatarUrl: String?,
    hasMyStory: Boolean, lastStoryTime: Long?,
    onAddClick: () -> Unit, onViewClick: () -> Unit
) {
    val isDark = isXentropInDarkTheme()
    val textColor = Ton618Glass.textColor()
    val textSecondary = Ton618Glass.textSecondary()
    val iceBlue = Color(0xFFA0C4FF)

    // A tap anywhere on the row views the user's stories when hasMyStory is true, and otherwise
    // starts adding one.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { if (hasMyStory) onViewClick() else onAddClick() }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Avatar with ring
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier.size(56.dp)
        ) {
            if (hasMyStory) {
                // A 28 dp radius is half of the 56 dp box, so the centre line of the 2 dp ring
                // lies on the box edge and the ring surrounds the Medium avatar.
                Canvas(modifier = Modifier.fillMaxSize()) {
                    drawCircle(Color(0xFFA0C4FF), radius = 28.dp.toPx(), style = androidx.compose.ui.graphics.drawscope.Stroke(2.dp.toPx()))
                }
            }
            TerraAvatar(imageUrl = myAvatarUrl, displayName = myName, size = TerraAvatarSize.Medium)
            // The gradient "+" badge sits in the bottom-end corner of the 56 dp box and appears
            // only while the user has no story. The ring above appears only when a story exists,
            // so the two never show together.
            if (!hasMyStory) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(20.dp)
                        .clip(CircleShape)
                        .background(Brush.linearGradient(listOf(iceBlue, Color(0xFF8BC4FF)))),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Default.Add, "Add status", modifier = Modifier.size(14.dp), tint = Color.White)
                }
            }
        }
        Spacer(modifier = Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text("My status", style = MaterialTheme.typography.bodyLarge, color = textColor, fontWeight = FontWeight.Medium)
            // The time is shown only when a story exists and its time is known. If hasMyStory is
            // true but lastStoryTime is null, the row still reads "Tap to add status update".
            Text(
                if (hasMyStory && lastStoryTime != null) "Tap to view • ${formatStoryTime(lastStoryTime)}"
                else "Tap to add status update",
                style = MaterialTheme.typography.bodySmall, color = textSecondary
            )
        }
        // Unlike the row click, this camera button always calls onAddClick, so the user can post
        // another update even when stories already exist.
        IconButton(onClick = onAddClick) {
            Icon(Icons.Default.CameraAlt, "Add status", tint = iceBlue)
        }
    }
}

// ── Contact story row ──────────────────────────────────────────────────────

@Composable
internal fun ContactStoryItem(
    displayName: String, avatarUrl: String?,
    hasUnviewed: Boolean, lastStoryTime: Long,
    storyCount: Int, onClick: () -> Unit
) {
    val isDark = isXentropInDarkTheme()
    val textColor = Ton618Glass.textColor()
    val textSecondary = Ton618Glass.textSecondary()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier.size(56.dp)
        ) {
            // Called without a radius, drawCircle uses half the smaller canvas side, here 28 dp,
            // which matches the explicit ring in MyStatusItem. The ring is light blue when the
            // contact has unviewed updates and half-transparent gray otherwise.
            Canvas(modifier = Modifier.fillMaxSize()) {
                drawCircle(
                    if (hasUnviewed) Color(0xFF4FC3F7) else Color.Gray.copy(alpha = 0.5f),
                    style = androidx.compose.ui.graphics.drawscope.Stroke(2.dp.toPx())
                )
            }
            TerraAvatar(imageUrl = avatarUrl, displayName = displayName, size = TerraAvatarSize.Medium)
        }
        Spacer(modifier = Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                displayName, style = MaterialTheme.typography.bodyLarge,
                color = textColor, fontWeight = if (hasUnviewed) FontWeight.SemiBold else FontWeight.Medium
            )
            // The noun is singular only for exactly one update. For example, 1 gives "1 update •
            // 5m ago", 3 gives "3 updates • 2h ago", and 0 gives "0 updates • …".
            Text(
                "$storyCount ${if (storyCount == 1) "update" else "updates"} • ${formatStoryTime(lastStoryTime)}",
                style = MaterialTheme.typography.bodySmall, color = textSecondary
            )
        }
    }
}

// ── Helpers ────────────────────────────────────────────────────────────────

private fun formatStoryTime(timestamp: Long): String {
    // The difference is in milliseconds from the device clock. A timestamp in the future makes it
    // negative, so it falls into the first branch and shows "Just now".
    val diff = System.currentTimeMillis() - timestamp
    return when {
        diff < 60_000 -> "Just now"
        // Integer division truncates the value, so 150_000 ms shows "2m ago" and 7_199_999 ms
        // shows "1h ago" in the next branch, never a fraction.
        diff < 3_600_000 -> "${diff / 60_000}m ago"
        // Anything from 86_400_000 ms (24 h) up to 48 h old is labelled 'Yesterday'; older stories
        // show their date. The quoted 'Yesterday' is printed literally by SimpleDateFormat,
        // followed by the time in the default locale.
        diff < 86_400_000 -> "${diff / 3_600_000}h ago"
        // The "Yesterday" label depends on elapsed time, not on the calendar day. At 09:00, a
        // story 47 hours old, posted at 10:00 two days earlier, is still labelled "Yesterday,
        // 10:00". HH prints the hour on a 24-hour clock.
        diff < 2 * 86_400_000L -> SimpleDateFormat("'Yesterday', HH:mm", Locale.getDefault()).format(Date(timestamp))
        else -> SimpleDateFormat("MMM d, HH:mm", Locale.getDefault()).format(Date(timestamp))
    }
}
