/*
 * Builds the new chat screen's quick-action section of six rows. Each row sends its tap to one of
 * three places: a view model call, one of two caller-owned MutableState flags, or an Android share
 * intent. This class only ever sets those flags to true, so resetting them is left to whoever
 * reads them.
 */
package com.miravo.xentrop.ui.screens.newchat

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bookmark
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.VpnKey
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.miravo.xentrop.ui.components.TerraSettingsItem
import com.miravo.xentrop.ui.components.TerraSettingsSection
import com.miravo.xentrop.ui.theme.TerraCyan

/** "Quick Actions" section shown as a lazy list item on the new chat screen. */
internal class NewChatScreenQuickActions(
    private val viewModel: NewChatViewModel,
    private val showAddByLink: MutableState<Boolean>,
    private val showAddManually: MutableState<Boolean>,
    private val context: Context
) {
    /**
     * Rows render in declaration order inside one titled section, and each onClick runs on tap
     * rather than during composition.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        TerraSettingsSection(title = "Quick Actions") {
            TerraSettingsItem(
                icon = Icons.Outlined.Bookmark,
                title = "Saved Messages",
                subtitle = "Save messages and notes to yourself",
                iconTint = TerraCyan,
                onClick = { viewModel.openSavedMessages() }
            )
            TerraSettingsItem(
                icon = Icons.Outlined.Link,
                title = "Add by Link",
                subtitle = "Paste a Xentrop invite link",
                onClick = { showAddByLink.value = true }
            )
            // Unlike Add by Link and Add Manually, the scanner and My QR Code rows call the view
            // model instead of setting a local flag.
            TerraSettingsItem(
                icon = Icons.Outlined.QrCodeScanner,
                title = "Scan QR Code",
                subtitle = "Scan a contact code",
                onClick = { viewModel.showScanner() }
            )
            // Like Add by Link, this row only raises a flag, and no key handling happens here.
            TerraSettingsItem(
                icon = Icons.Outlined.VpnKey,
                title = "Add Manually",
                subtitle = "Paste a public key from a trusted channel",
                onClick = { showAddManually.value = true }
            )
            TerraSettingsItem(
                icon = Icons.Outlined.QrCode2,
                title = "My QR Code",
                subtitle = "Share your contact code",
                onClick = { viewModel.showQrCode() }
            )
            TerraSettingsItem(
                icon = Icons.Outlined.Share,
                title = "Invite Contacts",
                subtitle = "Share Xentrop with others",
                onClick = {
                    val intent = Intent(Intent.ACTION_SEND).apply {
                        // The plain-text type lets any app that accepts shared text receive the
                        // invite message.
                        type = "text/plain"
                        // The chooser wrapper below makes Android show its app picker on each tap
                        // instead of reusing a default app.
                        putExtra(Intent.EXTRA_TEXT, "Connect with me on Xentrop: https://invite.example")
                    }
                    context.startActivity(Intent.createChooser(intent, "Invite"))
                }
            )
        }
    }
}
