/*
 * Renders the storage settings screen as a Compose tree: a summary hero, four section cards, a
 * footnote, an optional error line and two confirmation dialogs. StorageUsageScreen collects the
 * view model's storage and policy flows. It passes either the unwrapped values or the State
 * objects down to the section pieces, while two remembered flags decide whether each dialog is
 * shown. Shared row, icon and divider composables give the rows a common layout, and a palette
 * chosen by the dark-theme check is handed to the composables that draw. formatBytes and
 * formatCount turn raw numbers into the labels used in the hero, subtitles and dialog text.
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.ChatBubble
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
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
import com.miravo.xentrop.ui.components.TerraSettingsScaffold
import com.miravo.xentrop.ui.components.TerraSwitch
import com.miravo.xentrop.ui.theme.isXentropInDarkTheme
import java.util.Locale

/**
 * Holds the screen-level state: the two collected flows and the two dialog flags. The hero, the
 * Breakdown subtitle and the dialog text read the unwrapped storage value here, so any storage
 * emission recomposes this whole function. BreakdownSection and StorageActionsContent receive
 * storageState itself and read it on their own.
 */
@Composable
fun StorageUsageScreen(
    onBack: () -> Unit,
    viewModel: StorageUsageViewModel = viewModel()
) {
    // Both flows recompose the screen on each new emission. Policy toggles and retention picks go
    // back through the view model rather than local state. The section pieces read the same State
    // objects.
    val storageState = viewModel.storage.collectAsState()
    val policyState = viewModel.policy.collectAsState()
    // The delegate reads storageState.value at each access, so every use of storage below sees the
    // latest emission rather than a copy taken once.
    val storage by storageState
    val context = LocalContext.current
    // Both flags are kept with remember, so they survive recomposition but reset to false if the
    // screen leaves the composition, since they are not saved state.
    val showClearMediaDialog = remember { mutableStateOf(false) }
    val showClearAllDialog = remember { mutableStateOf(false) }
    // Built once per theme and passed to every section below, so all pieces share one palette.
    val colors = rememberStorageColors()

    TerraSettingsScaffold(
        title = "Storage",
        onBack = onBack
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.page)
                .padding(horizontal = 22.dp, vertical = 0.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            StorageHero(storage, colors)

            StorageSectionCard(
                title = "Media Policy",
                subtitle = "Automatic downloads. Manual retry always remains available.",
                colors = colors
            ) {
                // ToggleSection is called with its inputs and its result is then invoked with this
                // card's ColumnScope receiver, so its rows lay out inside the card's content
                // Column; the Retention and Breakdown cards follow the same pattern.
                ToggleSection(colors, policyState, viewModel)(this)
            }

            StorageSectionCard(
                title = "Retention",
                subtitle = "Choose how calm or aggressive local media cleanup should be.",
                colors = colors
            ) {
                RetentionSection(colors, policyState, viewModel)(this)
            }

            // With messageCount 1 and mediaFileCount 3 this subtitle reads "1 message · 3 local
            // files".
            StorageSectionCard(
                title = "Breakdown",
                subtitle = "${formatCount(storage.messageCount, "message")} · ${formatCount(storage.mediaFileCount.toLong(), "local file")}",
                colors = colors
            ) {
                // Receives storageState rather than storage, so the value is read inside
                // BreakdownSection.
                BreakdownSection(colors, storageState)(this)
            }

            StorageSectionCard(
                title = "Free Space",
                subtitle = "Local-only data is preserved unless you clear all chat data.",
                colors = colors
            ) {
                // Both MutableState flags are handed over, which lets this content set them and
                // open the dialogs declared at the end of this function.
                StorageActionsContent(colors, storageState, showClearMediaDialog, showClearAllDialog)
            }

            StorageFootnote(colors)

            // The error line is composed only when storage.error is non-null, so a null error adds
            // no empty row.
            storage.error?.let { error ->
                Text(
                    text = error,
                    color = colors.destructive,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }

    // The dialogs are declared outside TerraSettingsScaffold's content and show only while their
    // flag reads true; each handler is built from the same flag it belongs to.
    if (showClearMediaDialog.value) {
        // The freed size is formatted from the current storage value, so a new emission while the
        // dialog is open updates the figure shown.
        AlertDialog(
            onDismissRequest = DismissClearMediaDialog(showClearMediaDialog),
            title = { Text("Clear cache and media?") },
            text = {
                Text(
                    "This frees ${formatBytes(storage.reclaimableSize)} by removing cached media, thumbnails, and temporary files. Messages and local-only files are preserved."
                )
            },
            confirmButton = {
                TextButton(
                    onClick = ClearMediaCacheAction(viewModel, context, showClearMediaDialog)
                ) { Text("Clear Cache") }
            },
            dismissButton = {
                TextButton(onClick = DismissClearMediaDialog(showClearMediaDialog)) { Text("Cancel") }
            }
        )
    }

    // The confirm button takes the theme's error color, which sets Clear All apart from the Clear
    // Cache confirm above.
    if (showClearAllDialog.value) {
        AlertDialog(
            onDismissRequest = DismissClearAllDialog(showClearAllDialog),
            title = { Text("Clear all chat data?") },
            text = {
                Text("Every local message, call, managed media file, and pending send will be removed. Your identity and contacts are kept.")
            },
            confirmButton = {
                TextButton(
                    onClick = ClearAllDataAction(viewModel, context, showClearAllDialog),
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
                ) { Text("Clear All") }
            },
            dismissButton = {
                TextButton(onClick = DismissClearAllDialog(showClearAllDialog)) { Text("Cancel") }
            }
        )
    }
}

/**
 * Shows the total size in large type, a status glyph that is a spinner while isLoading is true and
 * a check otherwise, and a summary of message count, reclaimable size and free space.
 */
@Composable
private fun StorageHero(info: StorageInfo, colors: StorageColors) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = colors.hero,
        border = BorderStroke(0.7.dp, colors.border)
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 17.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "LOCAL STORAGE",
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.labelSmall.copy(
                        fontSize = 10.sp,
                        fontWeight = FontWeight.W500,
                        letterSpacing = 1.2.sp
                    )
                )
                // The weighted spacer takes the leftover width, pushing the spinner or check to
                // the row's end.
                Spacer(Modifier.weight(1f))
                if (info.isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(15.dp),
                        color = colors.textSecondary,
                        strokeWidth = 1.7.dp
                    )
                } else {
                    Icon(
                        Icons.Outlined.CheckCircle,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = colors.success
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
            Text(
                text = formatBytes(info.totalSize),
                color = colors.textPrimary,
                style = MaterialTheme.typography.displaySmall.copy(
                    fontSize = 38.sp,
                    fontWeight = FontWeight.W200,
                    letterSpacing = (-0.6).sp
                )
            )
            Spacer(Modifier.height(5.dp))
            // The summary may wrap to a second line and is cut with an ellipsis beyond that.
            Text(
                text = "${formatCount(info.messageCount, "message")} · ${formatBytes(info.reclaimableSize)} reclaimable · ${formatBytes(info.freeSpace)} free",
                color = colors.textSecondary,
                style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.W300),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Stacks a title and subtitle header above the caller's content; the 16dp top padding adds to the
 * parent Column's 4dp spacing between cards.
 */
@Composable
private fun StorageSectionCard(
    title: String,
    subtitle: String,
    colors: StorageColors,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(modifier = Modifier.padding(top = 16.dp)) {
        Column(modifier = Modifier.padding(horizontal = 2.dp, vertical = 6.dp)) {
            Text(
                text = title,
                color = colors.textPrimary,
                style = MaterialTheme.typography.labelMedium.copy(
                    fontSize = 12.sp,
                    fontWeight = FontWeight.W400,
                    letterSpacing = 0.55.sp
                )
            )
            Text(
                text = subtitle,
                color = colors.textTertiary,
                style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.W300),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
        // Runs the caller's lambda as a ColumnScope receiver, so its children stack vertically
        // under the header.
        Column(content = content)
    }
}

/**
 * Lays out an icon box, a title and subtitle, and a TerraSwitch; checked is passed straight
 * through, so the row shows whatever value the caller supplies.
 */
@Composable
internal fun StorageToggleRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    checked: Boolean,
    colors: StorageColors,
    onCheckedChange: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        StorageIconBox(icon, colors)
        Spacer(Modifier.width(12.dp))
        // The weighted text column takes the free width so the switch keeps its own size at the
        // end of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = colors.textPrimary, style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.W300))
            Text(subtitle, color = colors.textTertiary, style = MaterialTheme.typography.labelSmall, maxLines = 2)
        }
        TerraSwitch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/**
 * Pairs a retention period in days with its display strings; days is the value compared with the
 * current selection and sent to onSelected.
 */
private data class RetentionOption(
    val days: Int,
    val title: String,
    val subtitle: String
)

/**
 * Shows four fixed retention choices and marks the one whose days equals selectedDays exactly, so
 * a value outside 7, 30, 90 and 365 marks none. A tap reports that row's days, and the mark moves
 * only once the caller passes the new value back as selectedDays.
 */
@Composable
internal fun RetentionSelector(
    selectedDays: Int,
    colors: StorageColors,
    onSelected: (Int) -> Unit
) {
    val options = listOf(
        RetentionOption(7, "7 days", "Lean cache, fastest cleanup"),
        RetentionOption(30, "30 days", "Balanced for daily use"),
        RetentionOption(90, "90 days", "Keep recent media nearby"),
        RetentionOption(365, "1 year", "Long local cache")
    )

    Column(modifier = Modifier.padding(vertical = 4.dp)) {
        options.forEachIndexed { index, option ->
            RetentionOptionRow(option, selectedDays == option.days, colors) { onSelected(option.days) }
            // Dividers go only between rows: with four options, indexes 0 to 2 get one and index 3
            // does not, giving three in all.
            if (index != options.lastIndex) StorageThinDivider(colors)
        }
    }
}

/**
 * A transparent clickable Surface lets the whole row take taps while the card behind shows
 * through; selection tints the schedule icon box and adds a trailing check.
 */
@Composable
private fun RetentionOptionRow(
    option: RetentionOption,
    selected: Boolean,
    colors: StorageColors,
    onClick: () -> Unit
) {
    Surface(
        onClick = onClick,
        color = Color.Transparent
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            StorageIconBox(Icons.Outlined.Schedule, colors, selected = selected)
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(option.title, color = colors.textPrimary, style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.W300))
                Text(option.subtitle, color = colors.textTertiary, style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.W300), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            if (selected) {
                Icon(Icons.Outlined.CheckCircle, contentDescription = null, modifier = Modifier.size(17.dp), tint = colors.accent)
            }
        }
    }
}

/**
 * The weighted label fills the free width, so the value sits flush at the row's end on a single
 * line.
 */
@Composable
internal fun StorageBreakdownRow(
    icon: ImageVector,
    label: String,
    value: String,
    colors: StorageColors
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        StorageIconBox(icon, colors)
        Spacer(Modifier.width(12.dp))
        Text(label, modifier = Modifier.weight(1f), color = colors.textPrimary, style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.W300))
        Text(value, color = colors.textSecondary, style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.W300), maxLines = 1)
    }
}

/**
 * With enabled false the Surface ignores taps; loading only adds a trailing spinner and does not
 * by itself disable the row. destructive reddens the title and is passed positionally as
 * StorageIconBox's destructive argument.
 */
@Composable
internal fun StorageActionRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    enabled: Boolean,
    loading: Boolean,
    colors: StorageColors,
    onClick: () -> Unit,
    destructive: Boolean = false
) {
    Surface(
        onClick = onClick,
        enabled = enabled,
        color = Color.Transparent
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            StorageIconBox(icon, colors, destructive)
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(title, color = if (destructive) colors.destructive else colors.textPrimary, style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.W300))
                Text(subtitle, color = colors.textTertiary, style = MaterialTheme.typography.labelSmall, maxLines = 2)
            }
            if (loading) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), color = colors.textSecondary, strokeWidth = 1.7.dp)
            }
        }
    }
}

@Composable
private fun StorageFootnote(colors: StorageColors) {
    Row(
        modifier = Modifier.padding(horizontal = 2.dp, vertical = 2.dp),
        verticalAlignment = Alignment.Top
    ) {
        Icon(
            Icons.Outlined.Schedule,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = colors.textTertiary
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = "Cleanup is local only. Relay blindness and encrypted backup behavior are unchanged.",
            color = colors.textTertiary,
            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.W300)
        )
    }
}

/**
 * destructive is checked before selected in both when blocks, so a box with both set uses the
 * destructive colors. The selected fill is slightly stronger in the dark theme, with alpha 0.16
 * against 0.12.
 */
@Composable
private fun StorageIconBox(
    icon: ImageVector,
    colors: StorageColors,
    destructive: Boolean = false,
    selected: Boolean = false
) {
    val background = when {
        destructive -> colors.destructive.copy(alpha = 0.10f)
        selected -> colors.accent.copy(alpha = if (isXentropInDarkTheme()) 0.16f else 0.12f)
        else -> colors.iconSurface
    }
    val iconColor = when {
        destructive -> colors.destructive
        selected -> colors.accent
        else -> colors.textSecondary
    }
    Box(
        modifier = Modifier
            .size(31.dp)
            .background(background, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(15.dp), tint = iconColor)
    }
}

/**
 * Modifier order matters here: the start padding comes before background, so the line is drawn
 * only to the right of a 43dp inset, which equals the 31dp icon box plus the 12dp spacer after it.
 */
@Composable
internal fun StorageThinDivider(colors: StorageColors) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(0.35.dp)
            .padding(start = 43.dp)
            .background(colors.border)
    )
}

/**
 * Keyed on the dark-theme flag, the palette is rebuilt only when the theme flips, not on each
 * recomposition. Both branches pass eleven colors positionally, so their order has to follow
 * StorageColors' constructor.
 */
@Composable
private fun rememberStorageColors(): StorageColors {
    val dark = isXentropInDarkTheme()
    return remember(dark) {
        if (dark) {
            StorageColors(
                Color.Black,
                Color(0xFF0D1014),
                Color(0xFF0D1014),
                Color.White.copy(alpha = 0.055f),
                Color.White.copy(alpha = 0.07f),
                Color.White.copy(alpha = 0.92f),
                Color.White.copy(alpha = 0.62f),
                Color.White.copy(alpha = 0.36f),
                Color(0xFF5B8DEF),
                Color(0xFF7EBA93),
                Color(0xFFFF5A66)
            )
        } else {
            StorageColors(
                Color(0xFFD7DEE7),
                Color(0xFFF4F7FA),
                Color(0xFFF4F7FA),
                Color.White.copy(alpha = 0.66f),
                Color(0xFFAEBAC5).copy(alpha = 0.46f),
                Color(0xFF141A21),
                Color(0xFF65717D),
                Color(0xFF8A96A3),
                Color(0xFF5B8DEF),
                Color(0xFF2F7D4B),
                Color(0xFFD94854)
            )
        }
    }
}

/**
 * Uses 1024 steps and one decimal, with Locale.US so the separator is a dot under any device
 * locale. Zero and negative sizes give "0 B" and 1023 gives "1023 B". 1536 gives 1536 / 1024 =
 * 1.5, so "1.5 KB", and 5,242,880 gives 5120 KB then "5.0 MB". Rounding can show the boundary
 * value, as 1,048,575 bytes prints "1024.0 KB". GB is the largest unit, so 2 TiB shows as "2048.0
 * GB".
 */
internal fun formatBytes(bytes: Long): String {
    if (bytes <= 0L) return "0 B"
    if (bytes < 1024L) return "$bytes B"
    val kb = bytes / 1024.0
    if (kb < 1024.0) return String.format(Locale.US, "%.1f KB", kb)
    val mb = kb / 1024.0
    if (mb < 1024.0) return String.format(Locale.US, "%.1f MB", mb)
    return String.format(Locale.US, "%.1f GB", mb / 1024.0)
}

/**
 * Adds a plain "s" for any count other than exactly 1, so 0 gives "0 messages" and 2 gives "2
 * local files"; negative counts also take the plural.
 */
internal fun formatCount(count: Long, noun: String): String {
    return if (count == 1L) "1 $noun" else "$count ${noun}s"
}
