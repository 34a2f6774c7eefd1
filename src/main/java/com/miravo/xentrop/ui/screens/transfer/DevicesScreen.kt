/*
 * Shows a card for the phone in hand, with its maker and model from Build, an active label and a
 * short fingerprint of the identity key read from the profile view model. Below it, one settings
 * entry leads on through onNavigateToFullSend, and a note explains the handover.
 * onNavigateToFullSend defaults to a no-op, so that entry does nothing unless the caller passes a
 * target. The fingerprint is computed on each recomposition from the current key string.
 */
package com.miravo.xentrop.ui.screens.transfer

import android.os.Build
import android.util.Base64
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.miravo.xentrop.ui.components.TerraSettingsItem
import com.miravo.xentrop.ui.components.TerraSettingsScaffold
import com.miravo.xentrop.ui.components.TerraSettingsSection
import com.miravo.xentrop.ui.components.Ton618Glass
import com.miravo.xentrop.ui.screens.profile.ProfileViewModel

/**
 * This device and its identity. The identity lives on one phone at a time; moving it goes
 * through the transfer screen.
 */
@Composable
fun DevicesScreen(
    onBack: () -> Unit,
    onNavigateToFullSend: () -> Unit = {},
    viewModel: ProfileViewModel = viewModel()
) {
    // Only publicKeyBase64 is read from this state.
    val profile by viewModel.uiState.collectAsState()

    TerraSettingsScaffold(
        title = "Devices",
        onBack = onBack
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 22.dp, vertical = 12.dp),
            shape = RoundedCornerShape(16.dp),
            color = Ton618Glass.systemBubbleColor(),
            border = BorderStroke(0.7.dp, Ton618Glass.textMuted().copy(alpha = 0.2f))
        ) {
            Row(
                modifier = Modifier.padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Outlined.PhoneAndroid, contentDescription = null, modifier = Modifier.size(28.dp), tint = Ton618Glass.accentColor())
                Spacer(Modifier.width(14.dp))
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // trim drops the joining space at the edge when MANUFACTURER or MODEL is
                    // empty.
                    Text(
                        text = "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
                        color = Ton618Glass.textColor(),
                        style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.W400)
                    )
                    Text("This device · active", color = Ton618Glass.textSecondary(), style = MaterialTheme.typography.bodySmall)
                    // The fingerprint line and its spacer are left out entirely when there is no
                    // key or it does not decode.
                    identityFingerprint(profile.publicKeyBase64)?.let {
                        Spacer(Modifier.height(4.dp))
                        Text(it, color = Ton618Glass.textMuted(), style = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace))
                    }
                }
            }
        }
        TerraSettingsSection("NEW PHONE") {
            TerraSettingsItem(
                icon = Icons.Outlined.SwapHoriz,
                title = "Transfer to new phone",
                subtitle = "Send this identity and your chats, end-to-end encrypted",
                onClick = onNavigateToFullSend
            )
        }
        Text(
            text = "After a transfer the new phone takes over this identity. Keep this phone until the new one shows your chats.",
            color = Ton618Glass.textMuted(),
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(horizontal = 22.dp, vertical = 8.dp)
        )
    }
}

/** First 16 bytes of the identity key as grouped hex, e.g. "A1B2 C3D4 ...". */
private fun identityFingerprint(publicKeyBase64: String?): String? {
    // A null key gives null. runCatching turns a decode exception from malformed Base64 into null
    // as well, so the card just omits the line instead of failing.
    val bytes = publicKeyBase64?.let { runCatching { Base64.decode(it, Base64.NO_WRAP) }.getOrNull() } ?: return null
    // Each byte becomes two upper-case hex digits; negative bytes format as their unsigned value,
    // so -1 gives "FF". 16 bytes give 32 digits, grouped as 8 blocks of 4. A shorter key gives
    // fewer groups, for example 3 bytes give "A1B2 C3". An empty decode gives an empty string, not
    // null.
    return bytes.take(16).joinToString("") { "%02X".format(it) }.chunked(4).joinToString(" ")
}
