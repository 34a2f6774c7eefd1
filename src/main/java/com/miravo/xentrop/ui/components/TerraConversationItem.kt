/*
 * Draws one conversation-list row from plain values and reports taps through callbacks; the only
 * state it owns is whether its long-press menu is open. The unread count drives several styles at
 * once: a bolder name, a brighter preview, a primary-coloured timestamp and the badge. The row and
 * the optional delete menu sit in one Box, so the menu is anchored to the row. Deletion is never
 * done here: the menu only closes itself and calls onDeleteClick.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.miravo.xentrop.ui.theme.Ton618Typography
import com.miravo.xentrop.ui.theme.isXentropInDarkTheme

/**
 * One row of the conversation list: avatar, name (with a verified mark), last message preview,
 * optional timestamp and an unread badge. A long press opens a menu with "Delete chat" when
 * [onDeleteClick] is given. Counts above 99 show as "99+".
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TerraConversationItem(
    name: String,
    lastMessage: String?,
    timestamp: String?,
    unreadCount: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isSelected: Boolean = false,
    isVerified: Boolean = false,
    avatarUrl: String? = null,
    onDeleteClick: (() -> Unit)? = null
) {
    // Chooses the selected-row tint: white at 6% over a dark theme, black at 5% over a light one.
    val isDark = isXentropInDarkTheme()
    // Held per row with remember, so opening the menu in one row does not affect others; it resets
    // if the row leaves composition.
    var menuOpen by remember { mutableStateOf(false) }
    // Zero or negative counts both count as read, so neither case shows a badge.
    val hasUnread = unreadCount > 0
    val selectedBg = if (isDark) Color.White.copy(alpha = 0.06f) else Color.Black.copy(alpha = 0.05f)

    Box(modifier = modifier.fillMaxWidth()) {
        // The background and click modifiers come before padding, so the selection tint and the
        // touch area cover the padded edges too.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(if (isSelected) selectedBg else Color.Transparent)
                .combinedClickable(
                    onClick = onClick,
                    onLongClick = if (onDeleteClick != null) ({ menuOpen = true }) else null
                )
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The avatar gets the name and optional URL; a null URL is passed through unchanged.
            TerraAvatar(
                displayName = name,
                size = TerraAvatarSize.Conversation,
                imageUrl = avatarUrl
            )
            // weight(1f) gives the text column all width left after the avatar and the trailing
            // column, so the timestamp and badge keep their natural size.
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f, fill = false) lets a long name shrink and ellipsize while a short
                    // one keeps its own width, keeping the verified icon right after the name.
                    Text(
                        text = name,
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = if (hasUnread) FontWeight.SemiBold else FontWeight.Medium,
                        color = MaterialTheme.colorScheme.onSurface,
                        letterSpacing = Ton618Typography.trackingBody,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f, fill = false)
                    )
                    // The icon is only added for verified chats, so unverified names use the full
                    // width.
                    if (isVerified) {
                        Icon(
                            imageVector = Icons.Filled.Verified,
                            contentDescription = "Verified",
                            tint = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.padding(start = 4.dp).size(14.dp)
                        )
                    }
                }
                // A null preview becomes an empty string, so the row keeps its two-line height
                // even with no messages.
                Text(
                    text = lastMessage ?: "",
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (hasUnread) MaterialTheme.colorScheme.onSurface.copy(alpha = 0.85f)
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Without a timestamp, the badge alone fills the trailing column.
                if (timestamp != null) {
                    Text(
                        text = timestamp,
                        style = MaterialTheme.typography.labelSmall,
                        color = if (hasUnread) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                        letterSpacing = Ton618Typography.trackingLabel
                    )
                }
                // The badge is a primary-coloured pill; widthIn(min = 20.dp) keeps a one-digit
                // count from being narrower than its height.
                if (hasUnread) {
                    Box(
                        modifier = Modifier
                            .widthIn(min = 20.dp)
                            .background(MaterialTheme.colorScheme.primary, CircleShape)
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // Counts are capped for display: 7 shows "7", 99 shows "99", 150 shows
                        // "99+".
                        Text(
                            text = if (unreadCount > 99) "99+" else unreadCount.toString(),
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.SemiBold,
                            color = MaterialTheme.colorScheme.onPrimary
                        )
                    }
                }
            }
        }
        // The menu is only composed when deletion is offered, matching the null long-click handler
        // above.
        if (onDeleteClick != null) {
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // menuOpen is cleared before onDeleteClick runs, so the menu is closed even if the
                // callback removes this row.
                DropdownMenuItem(
                    text = { Text("Delete chat") },
                    leadingIcon = { Icon(Icons.Outlined.Delete, contentDescription = null) },
                    onClick = {
                        menuOpen = false
                        onDeleteClick()
                    }
                )
            }
        }
    }
}
