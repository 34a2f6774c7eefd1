/*
 * Shows a contact's details in a modal bottom sheet: avatar, name, a trust status line, a row of
 * quick actions, and, outside saved-messages chats, a section to verify or block the contact. Each
 * quick action and the verify line call onDismiss first and then their own callback. The block
 * line works differently: it sets a local flag that opens a confirmation dialog, and only that
 * dialog's confirm button calls onBlockToggle. The private helpers draw the quick-action cells,
 * their dividers, the rounded detail section and its lines. Two theme-aware color functions keep
 * the action row and the detail section on the same surface and border colors.
 */
package com.miravo.xentrop.ui.screens.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.miravo.xentrop.ui.components.TerraAvatar
import com.miravo.xentrop.ui.components.TerraAvatarSize
import com.miravo.xentrop.ui.components.Ton618Glass
import com.miravo.xentrop.ui.theme.isXentropInDarkTheme

/**
 * Entry point for the sheet. The visible parts depend on three flags. isSavedMessages hides the
 * trust icon, the Call action and the whole verify/block section. isContactBlocked changes the
 * status line, disables Call and flips the block texts. isContactVerified picks the icon, the tint
 * and the verify title. The sheet never changes these flags itself; the caller must pass new
 * values after onVerifyClick or onBlockToggle for the sheet to show the new state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatContactDetailsSheet(
    contactName: String,
    contactAvatarUrl: String?,
    isSavedMessages: Boolean,
    isContactVerified: Boolean,
    isContactBlocked: Boolean,
    contactPublicKeyHex: String?,
    onDismiss: () -> Unit,
    onSearchClick: () -> Unit,
    onVerifyClick: (String) -> Unit,
    onCallClick: (isVideo: Boolean, peerName: String) -> Unit,
    onBlockToggle: (Boolean) -> Unit,
    mediaCount: Int = 0,
    onMediaClick: () -> Unit = {}
) {
    // With skipPartiallyExpanded set, the sheet opens straight to full height and never stops at a
    // half-open state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val textColor = Ton618Glass.textColor()
    val textSecondary = Ton618Glass.textSecondary()
    val textMuted = Ton618Glass.textMuted()
    val accentColor = Ton618Glass.accentColor()
    val dangerColor = Color(0xFFFF5A5F)
    val trustBlue = Color(0xFF5B8DEF)
    // The panel background follows the app's own dark-theme check rather than the system setting
    // read directly, so it matches the other helpers below.
    val panelColor = if (isXentropInDarkTheme()) Color.Black else Color(0xFFD7DEE7)
    val sheetShape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)
    // Lives only as long as this composable stays in composition; if the caller drops the sheet, a
    // pending confirmation is lost and starts closed next time.
    var showBlockConfirm by remember { mutableStateOf(false) }

    // The sheet stays on screen as long as this composable is composed. Closing by drag or scrim
    // only calls onDismiss, so the caller must stop composing it.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = sheetShape,
        containerColor = panelColor,
        contentColor = textColor,
        dragHandle = {
            Box(
                modifier = Modifier
                    .padding(top = 10.dp, bottom = 4.dp)
                    .size(width = 36.dp, height = 4.dp)
                    .clip(RoundedCornerShape(999.dp))
                    .background(textMuted.copy(alpha = 0.32f))
            )
        }
    ) {
        // verticalScroll is applied before the padding, so the padding scrolls with the content.
        // Tall content, such as a large font scale, can then scroll inside the expanded sheet.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp)
                .padding(top = 4.dp, bottom = 36.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            HorizontalDivider(
                modifier = Modifier.fillMaxWidth(),
                thickness = 0.5.dp,
                color = textMuted.copy(alpha = 0.13f)
            )

            Spacer(modifier = Modifier.height(22.dp))

            TerraAvatar(
                displayName = contactName,
                size = TerraAvatarSize.XLarge,
                imageUrl = contactAvatarUrl
            )

            Spacer(modifier = Modifier.height(20.dp))

            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text(
                    text = contactName,
                    style = MaterialTheme.typography.titleLarge.copy(
                        fontSize = 26.sp,
                        fontWeight = FontWeight.W200,
                        letterSpacing = 0.1.sp
                    ),
                    color = textColor,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )

                // Saved messages has no peer to trust, so no verified or unverified icon is drawn
                // beside the name.
                if (!isSavedMessages) {
                    Icon(
                        imageVector = if (isContactVerified) Icons.Filled.VerifiedUser else Icons.Outlined.Shield,
                        contentDescription = if (isContactVerified) "Verified contact" else "Unverified contact",
                        modifier = Modifier.size(16.dp),
                        tint = if (isContactVerified) accentColor else trustBlue
                    )
                }
            }

            // The branches are checked in order, so the first match wins. A verified contact that
            // is blocked shows "Blocked locally", not the verified text.
            Text(
                text = when {
                    isSavedMessages -> "Private notes"
                    isContactBlocked -> "Blocked locally"
                    isContactVerified -> "Verified - Unobservable network"
                    else -> "Unverified - Unobservable network"
                },
                style = MaterialTheme.typography.labelMedium.copy(
                    fontSize = 11.sp,
                    fontWeight = FontWeight.W300,
                    letterSpacing = 1.8.sp
                ),
                color = if (isContactBlocked) dangerColor else textSecondary.copy(alpha = 0.72f)
            )

            Spacer(modifier = Modifier.height(30.dp))

            // Each action takes weight 1f, so the row splits evenly among the cells present. For
            // saved messages that is two cells (Search, Media) with one divider; otherwise three
            // cells (Search, Call, Media) with two dividers.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(78.dp)
                    .clip(RoundedCornerShape(Ton618Glass.inputFieldRadius))
                    .background(contactInfoSolidSurface())
                    .border(
                        width = 0.7.dp,
                        color = contactInfoBorderColor(),
                        shape = RoundedCornerShape(Ton618Glass.inputFieldRadius)
                    ),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Dismissing before the callback lets the caller close the sheet and then move to
                // search in the same click.
                ContactQuickAction(
                    icon = Icons.Filled.Search,
                    label = "Search",
                    caption = null,
                    modifier = Modifier.weight(1f),
                    onClick = {
                        onDismiss()
                        onSearchClick()
                    }
                )

                if (!isSavedMessages) {
                    ContactQuickDivider()

                    // Disabled while blocked, which removes the click entirely. When enabled it
                    // always asks for a voice call: isVideo is passed as false.
                    ContactQuickAction(
                        icon = Icons.Outlined.Call,
                        label = "Call",
                        caption = null,
                        modifier = Modifier.weight(1f),
                        enabled = !isContactBlocked,
                        onClick = {
                            onDismiss()
                            onCallClick(false, contactName)
                        }
                    )
                }

                ContactQuickDivider()

                // The caption and the enabled state both come from mediaCount. For example, 5
                // gives "5 items" and a tappable cell, while 0 or any negative count gives "None"
                // and a disabled cell.
                ContactQuickAction(
                    icon = Icons.Filled.PhotoLibrary,
                    label = "Media",
                    caption = if (mediaCount > 0) "$mediaCount items" else "None",
                    modifier = Modifier.weight(1f),
                    enabled = mediaCount > 0,
                    onClick = {
                        onDismiss()
                        onMediaClick()
                    }
                )
            }

            if (!isSavedMessages) {
                Spacer(modifier = Modifier.height(30.dp))

                ContactDetailSection {
                    // A null contactPublicKeyHex gives the subtitle "No public key" and a null
                    // onClick, so the line draws but cannot be tapped. Otherwise the subtitle is
                    // the shortened key from compactPublicKeyPreview.
                    ContactDetailLine(
                        icon = if (isContactVerified) Icons.Filled.VerifiedUser else Icons.Outlined.Shield,
                        title = if (isContactVerified) "Verified" else "Verify contact",
                        subtitle = contactPublicKeyHex?.let { compactPublicKeyPreview(it) } ?: "No public key",
                        tint = if (isContactVerified) accentColor else trustBlue,
                        onClick = contactPublicKeyHex?.let { key ->
                            {
                                // The lambda captures the non-null key from let, so onVerifyClick
                                // always gets the full hex string, not the shortened preview.
                                onDismiss()
                                onVerifyClick(key)
                            }
                        }
                    )

                    HorizontalDivider(
                        thickness = 0.5.dp,
                        color = textMuted.copy(alpha = 0.13f)
                    )

                    // Tapping only raises the confirmation flag; nothing is blocked or unblocked
                    // until the dialog below is confirmed.
                    ContactDetailLine(
                        icon = Icons.Outlined.Block,
                        title = if (isContactBlocked) "Unblock contact" else "Block contact",
                        subtitle = if (isContactBlocked) "Messages are hidden locally" else "Hide messages locally",
                        tint = if (isContactBlocked) accentColor else dangerColor,
                        onClick = { showBlockConfirm = true }
                    )
                }
            }
        }
    }

    // The dialog is placed after the sheet and outside it, as a sibling. It shows on top of the
    // open sheet, and confirming or cancelling leaves the sheet open because onDismiss is not
    // called.
    if (showBlockConfirm) {
        AlertDialog(
            onDismissRequest = { showBlockConfirm = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showBlockConfirm = false
                        onBlockToggle(!isContactBlocked)
                    }
                ) {
                    Text(
                        text = if (isContactBlocked) "Unblock" else "Block",
                        color = if (isContactBlocked) accentColor else dangerColor
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { showBlockConfirm = false }) {
                    Text(
                        text = "Cancel",
                        color = textSecondary
                    )
                }
            },
            title = {
                Text(
                    text = "${if (isContactBlocked) "Unblock" else "Block"} $contactName?",
                    color = textColor
                )
            },
            text = {
                Text(
                    text = if (isContactBlocked) {
                        "They will be able to message and call you again."
                    } else {
                        "New messages from this contact will be consumed locally and hidden. The server will not learn that you blocked them."
                    },
                    color = textSecondary
                )
            },
            containerColor = Ton618Glass.inputBarBg()
        )
    }
}

/**
 * One cell of the quick-action row: an icon in a dark circle, a label, and an optional caption
 * below it. A disabled cell keeps its layout but fades its icon, circle and text, and ignores
 * taps.
 */
@Composable
private fun ContactQuickAction(
    icon: ImageVector,
    label: String,
    caption: String? = null,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    val textColor = Ton618Glass.textColor()
    val textSecondary = Ton618Glass.textSecondary()
    val textMuted = Ton618Glass.textMuted()
    val iconColor = Color.White.copy(alpha = if (enabled) 0.96f else 0.42f)
    // The circle behind the icon uses the same dark fill in both themes, only faded when disabled.
    // So its contrast with the white icon does not depend on the theme.
    val iconContainer = if (enabled) Color(0xFF151B23) else Color(0xFF151B23).copy(alpha = 0.42f)

    // The caller's modifier comes first, so the weight set by the row is kept. clickable is
    // applied before the padding, so the whole cell, padding included, reacts to a tap when
    // enabled.
    Column(
        modifier = modifier
            .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier)
            .fillMaxHeight()
            .padding(horizontal = 6.dp, vertical = 9.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(CircleShape)
                .background(iconContainer),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = iconColor
            )
        }

        Spacer(modifier = Modifier.height(7.dp))

        Text(
            text = label,
            style = MaterialTheme.typography.labelMedium.copy(
                fontSize = 12.sp,
                fontWeight = FontWeight.W300,
                letterSpacing = 0.8.sp
            ),
            color = if (enabled) textColor else textMuted,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )

        // A null caption skips both the spacer and the text. Search and Call pass null, so their
        // label sits centered without the extra 3 dp gap.
        if (caption != null) {
            Spacer(modifier = Modifier.height(3.dp))
            Text(
                text = caption,
                style = MaterialTheme.typography.labelSmall.copy(
                    fontSize = 10.sp,
                    fontWeight = FontWeight.W200,
                    letterSpacing = 0.5.sp
                ),
                color = textSecondary.copy(alpha = if (enabled) 0.64f else 0.42f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * A thin vertical rule, 42 dp tall, between quick actions. The parent row is 78 dp tall and
 * centers its children vertically, so the rule leaves equal space above and below.
 */
@Composable
private fun ContactQuickDivider() {
    Box(
        modifier = Modifier
            .width(0.7.dp)
            .height(42.dp)
            .background(Ton618Glass.textMuted().copy(alpha = 0.18f))
    )
}

/**
 * The same radius is used to clip the background and to shape the border, so the fill and the
 * outline share one rounded outline. The children are stacked directly, and the caller places its
 * own dividers between them.
 */
@Composable
private fun ContactDetailSection(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(contactInfoSolidSurface())
            .border(
                width = 0.7.dp,
                color = contactInfoBorderColor(),
                shape = RoundedCornerShape(20.dp)
            ),
        content = content
    )
}

/**
 * One tappable detail row: a tinted icon on a circular plate, then a title and a subtitle. Passing
 * a null onClick leaves the row without click handling or ripple. It is internal, so other screens
 * in the module can reuse it.
 */
@Composable
internal fun ContactDetailLine(
    icon: ImageVector,
    title: String,
    subtitle: String,
    tint: Color,
    onClick: (() -> Unit)?
) {
    val textColor = Ton618Glass.textColor()
    val textSecondary = Ton618Glass.textSecondary()
    val iconPlate = if (isXentropInDarkTheme()) Color.White.copy(alpha = 0.055f) else Color.White.copy(alpha = 0.42f)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(iconPlate),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(19.dp),
                tint = tint
            )
        }

        Spacer(modifier = Modifier.width(14.dp))

        // Weight 1f gives the texts the width left after the icon and spacer, so long titles or
        // keys are cut off with an ellipsis instead of pushing past the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                style = MaterialTheme.typography.bodyMedium.copy(
                    fontSize = 14.sp,
                    fontWeight = FontWeight.W300,
                    letterSpacing = 0.15.sp
                ),
                color = textColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = subtitle,
                style = MaterialTheme.typography.bodySmall.copy(
                    fontSize = 12.sp,
                    fontWeight = FontWeight.W200,
                    letterSpacing = 0.35.sp
                ),
                color = textSecondary.copy(alpha = 0.68f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Keys of 16 characters or fewer, including an empty string, come back unchanged. Longer keys keep
 * the first 8 and last 8 characters around "...". For example, a 64-character key becomes a
 * 19-character preview.
 */
internal fun compactPublicKeyPreview(publicKeyHex: String): String {
    if (publicKeyHex.length <= 16) return publicKeyHex
    return "${publicKeyHex.take(8)}...${publicKeyHex.takeLast(8)}"
}

/**
 * The fill shared by the quick-action row and the detail section; it is picked by the same theme
 * check as the sheet panel.
 */
@Composable
private fun contactInfoSolidSurface(): Color {
    return if (isXentropInDarkTheme()) Color(0xFF080C11) else Color(0xFFE7EEF5)
}

/**
 * The outline shared by both bordered blocks: a faint white in the dark theme, and a partly
 * transparent solid color in the light theme.
 */
@Composable
private fun contactInfoBorderColor(): Color {
    return if (isXentropInDarkTheme()) Color.White.copy(alpha = 0.08f) else Color(0xFFB8C4CE).copy(alpha = 0.62f)
}
