/*
 * Draws the header shown while messages are selected, plus the panel for its overflow menu.
 * TerraSelectionActionBar lays out a close button, a count title that takes the spare width,
 * action icons gated by the can* flags, and a More button that anchors a DropdownMenu. One
 * remembered Boolean state decides whether that menu is expanded. The open callback, the close
 * callback and the menu content are all built from that same state holder, so they act on one
 * flag. SelectionOverflowPanel renders the message-info row, which works only when exactly one
 * message is selected.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Forward
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.DeleteForever
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.miravo.xentrop.ui.theme.Ton618Typography
import com.miravo.xentrop.ui.theme.isXentropInDarkTheme

/**
 * Replaces the chat header while messages are selected. Copy, edit, forward and delete-for-everyone
 * appear only when their can* flag allows them; delete is always offered, and message info sits
 * in the overflow menu.
 */
@Composable
fun TerraSelectionActionBar(
    selectedCount: Int,
    canCopy: Boolean,
    canEdit: Boolean,
    canForward: Boolean,
    canDeleteForAll: Boolean,
    onClearSelection: () -> Unit,
    onCopyClick: () -> Unit,
    onEditClick: () -> Unit,
    onForwardClick: () -> Unit,
    onDeleteClick: () -> Unit,
    onDeleteForAllClick: () -> Unit,
    onInfoClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val isDark = isXentropInDarkTheme()
    val tokens = rememberGlassTokens()
    val textColor = tokens.textPrimary
    val iconColor = tokens.textSecondary
    // The rim is 8% white on dark and 8% black on light, so the divider stays faint against either
    // background.
    val rimColor = if (isDark) Color.White.copy(alpha = 0.08f) else Color.Black.copy(alpha = 0.08f)
    // Menu visibility lives here and is remembered without keys, so it survives recomposition but
    // starts closed whenever the bar enters composition again.
    val showMoreMenu = remember { mutableStateOf(false) }
    // Rebuilt only when the rim color changes, such as on a theme switch, so drawBehind gets the
    // same draw function across recompositions.
    val divider = remember(rimColor) { SelectionDividerDrawer(rimColor) }
    // Both menu callbacks are keyed on the state holder, which is itself remembered once, so each
    // callback is created a single time.
    val openMore = remember(showMoreMenu) { ShowMoreMenuOpen(showMoreMenu) }
    val closeMore = remember(showMoreMenu) { ShowMoreMenuClose(showMoreMenu) }

    // Background and divider come before statusBarsPadding, so they also paint behind the status
    // bar; the 56dp height then applies to the content below the inset.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(Ton618Glass.inputBarBg())
            .drawBehind(divider)
            .statusBarsPadding()
            .height(56.dp)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onClearSelection) {
            Icon(Icons.Outlined.Close, contentDescription = "Clear selection", tint = iconColor)
        }
        // weight(1f) gives the title all the width left after the icons and pushes the actions to
        // the end; with 3 messages selected it reads "3 selected".
        Text(
            text = "$selectedCount selected",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Medium,
            color = textColor,
            letterSpacing = Ton618Typography.trackingTitle,
            modifier = Modifier.weight(1f).padding(start = 4.dp)
        )
        // Icons keep a fixed order: copy, edit, forward, delete, then delete-for-everyone. Delete
        // is the only one without a flag.
        if (canCopy) SelectionAction(Icons.Outlined.ContentCopy, "Copy", iconColor, onCopyClick)
        if (canEdit) SelectionAction(Icons.Outlined.Edit, "Edit", iconColor, onEditClick)
        if (canForward) SelectionAction(Icons.AutoMirrored.Outlined.Forward, "Forward", iconColor, onForwardClick)
        SelectionAction(Icons.Outlined.Delete, "Delete", iconColor, onDeleteClick)
        if (canDeleteForAll) {
            SelectionAction(Icons.Outlined.DeleteForever, "Delete for everyone", iconColor, onDeleteForAllClick)
        }
        // The Box makes the More button the anchor, so the DropdownMenu opens from that button.
        Box {
            SelectionAction(Icons.Outlined.MoreVert, "More", iconColor, openMore)
            DropdownMenu(expanded = showMoreMenu.value, onDismissRequest = closeMore) {
                // Rebuilt whenever any of these inputs changes, including a new onInfoClick
                // lambda, so the menu always uses the current count and callback.
                val content = remember(isDark, textColor, iconColor, selectedCount, onInfoClick, showMoreMenu) {
                    SelectionOverflowContent(isDark, textColor, iconColor, selectedCount, onInfoClick, showMoreMenu)
                }
                content()
            }
        }
    }
}

/**
 * Shared shape for every action button; the 22dp icon sits inside IconButton's larger touch
 * target.
 */
@Composable
private fun SelectionAction(icon: ImageVector, description: String, tint: Color, onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        Icon(icon, contentDescription = description, tint = tint, modifier = Modifier.size(22.dp))
    }
}

/**
 * Body of the selection overflow menu: the message-info row. Info describes one message, so with
 * several selected the row is shown dimmed and does nothing.
 */
@Composable
internal fun SelectionOverflowPanel(
    isDark: Boolean,
    textColor: Color,
    iconColor: Color,
    selectedCount: Int,
    onInfo: () -> Unit
) {
    // Only a count of exactly one enables the row. Zero counts as not single too, so the row dims
    // to 40% and ignores clicks.
    val single = selectedCount == 1
    val alpha = if (single) 1f else 0.4f
    // clickable comes before padding, so the whole padded row, at least 180dp wide, reacts to
    // taps.
    Row(
        modifier = Modifier
            .widthIn(min = 180.dp)
            .clickable(enabled = single, onClick = onInfo)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Icon and label share one alpha so they dim together; the icon has no description because
        // the label beside it names the action.
        Icon(Icons.Outlined.Info, contentDescription = null, tint = iconColor.copy(alpha = alpha), modifier = Modifier.size(20.dp))
        Text(
            text = "Message info",
            style = MaterialTheme.typography.bodyMedium,
            color = textColor.copy(alpha = alpha),
            fontWeight = if (isDark) FontWeight.Normal else FontWeight.Medium
        )
    }
}
