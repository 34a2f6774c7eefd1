/*
 * Draws the chat screen's header: a back button, a tappable contact area with avatar, name, trust
 * badge and connection status line, and a voice-call button. ChatTopBar keeps no state of its own.
 * Every value comes from its parameters, and every tap is passed out through its four callbacks.
 * It hands the verification flag and public key down to ChatTrustGlyph, which alone decides
 * whether the badge reacts to taps. Saved-messages mode hides both the badge and the call button,
 * and a blocked contact also hides the call button and turns the status line red.
 */
package com.miravo.xentrop.ui.screens.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.miravo.xentrop.service.RealtimeConnection
import com.miravo.xentrop.ui.components.TerraAvatar
import com.miravo.xentrop.ui.components.TerraAvatarSize
import com.miravo.xentrop.ui.components.TerraConnectionStatus
import com.miravo.xentrop.ui.components.TerraInputAction
import com.miravo.xentrop.ui.components.Ton618Glass
import com.miravo.xentrop.ui.theme.Ton618Typography

val ChatTopBarPlaneBottomCornerRadius = 12.dp
val ChatTopBarSurfaceColorLight = Color(0xFFD6E2E8)

@Composable
fun ChatTopBar(
    contactName: String,
    contactAvatarUrl: String?,
    isSavedMessages: Boolean,
    isContactVerified: Boolean,
    isContactBlocked: Boolean,
    contactPublicKeyHex: String?,
    isWebSocketConnected: Boolean,
    connectionState: RealtimeConnection.ConnectionState,
    onBackClick: () -> Unit,
    onContactClick: () -> Unit,
    onVerifyClick: (String) -> Unit,
    onCallClick: (isVideo: Boolean, name: String) -> Unit
) {
    // Theme colours are read once per composition and shared by the children below, so the name,
    // status text and badge use the same palette.
    val textColor = Ton618Glass.textColor()
    val textSecondary = Ton618Glass.textSecondary()
    val accentColor = Ton618Glass.accentColor()
    // Passed to ChatTrustGlyph as the badge tint for unverified contacts; verified contacts use
    // accentColor instead.
    val unverifiedTint = Color(0xFF5B8DEF)

    // statusBarsPadding pushes the whole bar below the system status bar so the back button and
    // name are not drawn underneath it.
    Column(
        modifier = Modifier.fillMaxWidth().statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // A 40dp touch target around a 22dp icon keeps the back button easy to hit while the
            // glyph stays small.
            IconButton(onClick = onBackClick, modifier = Modifier.size(40.dp)) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Back",
                    tint = textSecondary,
                    modifier = Modifier.size(22.dp)
                )
            }

            // Remembered so the same interaction source survives recompositions; with indication
            // set to null below, tapping the profile area shows no ripple.
            val profileInteractionSource = remember { MutableInteractionSource() }
            // weight(1f) gives the contact area all the width left after the back button and the
            // optional call button, so a long name shrinks instead of pushing the call button off
            // screen.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 44.dp)
                    .clickable(
                        interactionSource = profileInteractionSource,
                        indication = null,
                        onClick = onContactClick
                    )
                    .padding(horizontal = 4.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                TerraAvatar(
                    displayName = contactName,
                    size = TerraAvatarSize.Small,
                    imageUrl = contactAvatarUrl
                )

                Spacer(modifier = Modifier.width(9.dp))

                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // weight with fill = false lets the name be only as wide as its text, but
                        // never wider than the space left beside the badge. A long name is cut to
                        // one line with an ellipsis, so the badge stays visible.
                        Text(
                            text = contactName,
                            style = MaterialTheme.typography.titleMedium.copy(
                                fontSize = 16.sp,
                                fontWeight = FontWeight.SemiBold,
                                letterSpacing = (-0.2).sp
                            ),
                            color = textColor,
                            maxLines = 1,
                            softWrap = false,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(weight = 1f, fill = false)
                        )

                        // A saved-messages chat has no other party to verify, so no trust badge is
                        // drawn.
                        if (!isSavedMessages) {
                            ChatTrustGlyph(
                                isVerified = isContactVerified,
                                publicKeyHex = contactPublicKeyHex,
                                verifiedTint = accentColor,
                                unverifiedTint = unverifiedTint,
                                onVerifyClick = onVerifyClick
                            )
                        }
                    }

                    // isReconnecting is true for both CONNECTING and RECONNECTING, so a first
                    // connection attempt looks the same as a retry. contentWhenConnected supplies
                    // only the connected-state text; what appears otherwise is decided inside
                    // TerraConnectionStatus.
                    TerraConnectionStatus(
                        isConnected = isWebSocketConnected,
                        isReconnecting = connectionState == RealtimeConnection.ConnectionState.RECONNECTING ||
                            connectionState == RealtimeConnection.ConnectionState.CONNECTING,
                        contentWhenConnected = {
                            val status = when {
                                // The when takes the first match, so a saved-messages chat shows
                                // its own label even if isContactBlocked is also true. The text
                                // colour below follows isContactBlocked alone.
                                isSavedMessages -> "Private notes"
                                isContactBlocked -> "Blocked locally"
                                else -> "Unobservable network"
                            }
                            Text(
                                text = status,
                                style = MaterialTheme.typography.labelSmall.copy(
                                    fontSize = 10.5.sp,
                                    letterSpacing = Ton618Typography.trackingLabel
                                ),
                                color = if (isContactBlocked) Color(0xFFFF5A5F) else textSecondary.copy(alpha = 0.72f),
                                maxLines = 1,
                                softWrap = false,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    )
                }
            }

            // The call callback receives isVideo = false and the current contact name, since only
            // a voice-call button is offered here.
            if (!isSavedMessages && !isContactBlocked) {
                TerraInputAction(
                    icon = Icons.Outlined.Call,
                    contentDescription = "Voice call",
                    onClick = { onCallClick(false, contactName) },
                    tint = textSecondary
                )
            }
        }
    }
}

/**
 * Draws the small badge next to the contact name, with icon, description and tint all chosen by
 * isVerified. When publicKeyHex is null the badge is drawn but ignores taps. Otherwise a tap calls
 * onVerifyClick with that key, whichever verification state is shown.
 */
@Composable
private fun ChatTrustGlyph(
    isVerified: Boolean,
    publicKeyHex: String?,
    verifiedTint: Color,
    unverifiedTint: Color,
    onVerifyClick: (String) -> Unit
) {
    val icon = if (isVerified) Icons.Filled.VerifiedUser else Icons.Outlined.Shield
    val contentDescription = if (isVerified) "Verified contact" else "Verify contact"
    val tint = if (isVerified) verifiedTint else unverifiedTint
    // Inside the non-null branch Kotlin smart-casts publicKeyHex to String, which lets the lambda
    // pass it to onVerifyClick without a null check.
    val badgeClickableModifier = if (publicKeyHex != null) {
        val badgeInteractionSource = remember { MutableInteractionSource() }
        Modifier.clickable(
            interactionSource = badgeInteractionSource,
            indication = null,
            onClick = { onVerifyClick(publicKeyHex) }
        )
    } else {
        Modifier
    }

    // The clickable modifier comes before size and padding, so the tap area covers the whole 20dp
    // box, including the 2dp padding around the 14dp icon.
    Box(
        modifier = badgeClickableModifier.size(20.dp).padding(2.dp),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            icon,
            contentDescription = contentDescription,
            tint = tint,
            modifier = Modifier.size(14.dp)
        )
    }
}
