/*
 * Builds two tappable lines for a contact detail section, one for identity verification and one
 * for blocking. The verify line dismisses and then reports the contact's public key. The block
 * line only sets the shared showBlockConfirm state to true and never calls a block callback
 * itself.
 */
package com.miravo.xentrop.ui.screens.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

internal class ContactDetailSectionContent(
    private val isContactVerified: Boolean,
    private val contactPublicKeyHex: String?,
    private val accent: Color,
    private val trustBlue: Color,
    private val mutedText: Color,
    private val isContactBlocked: Boolean,
    private val danger: Color,
    private val onDismiss: () -> Unit,
    private val onVerifyClick: (String) -> Unit,
    private val showBlockConfirm: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.ContactDetailSection() {
        // Without a key, the action is null and the verify line gets no click handler. remember
        // rebuilds the action only when a callback or the key changes.
        val verifyAction = contactPublicKeyHex?.let { key ->
            remember(onDismiss, onVerifyClick, key) {
                DismissAndVerify(onDismiss, onVerifyClick, key)
            }
        }
        ContactDetailLine(
            icon = if (isContactVerified) Icons.Filled.VerifiedUser else Icons.Outlined.Shield,
            title = if (isContactVerified) "Verified identity" else "Verify identity",
            subtitle = contactPublicKeyHex?.let { compactPublicKeyPreview(it) } ?: "Key unavailable",
            tint = if (isContactVerified) accent else trustBlue,
            onClick = verifyAction,
        )
        HorizontalDivider(color = mutedText.copy(alpha = 0.12f))
        // This is remembered without keys, so the action is created once and keeps the
        // showBlockConfirm it first received.
        val toggleBlockAction = remember { ShowBlockConfirmAction(showBlockConfirm) }
        ContactDetailLine(
            icon = Icons.Default.Block,
            title = if (isContactBlocked) "Unblock contact" else "Block contact",
            subtitle = if (isContactBlocked) "Allow messages and calls again" else "Hide new messages locally",
            tint = if (isContactBlocked) accent else danger,
            onClick = toggleBlockAction,
        )
    }
}
