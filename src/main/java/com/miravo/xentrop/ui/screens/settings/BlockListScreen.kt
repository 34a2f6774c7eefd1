package com.miravo.xentrop.ui.screens.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.miravo.xentrop.data.entity.ContactEntity
import com.miravo.xentrop.ui.components.TerraAvatar
import com.miravo.xentrop.ui.components.TerraAvatarSize
import com.miravo.xentrop.ui.components.TerraSettingsScaffold
import com.miravo.xentrop.ui.components.TerraSettingsSection
import com.miravo.xentrop.ui.components.Ton618Glass

/**
 * Blocked contacts, each with an Unblock action. The list follows the database, so a contact
 * blocked from a chat appears here and disappears once unblocked.
 */
@Composable
fun BlockListScreen(
    onBack: () -> Unit,
    viewModel: BlockListViewModel = viewModel()
) {
    val blocked by viewModel.blockedContacts.collectAsState()

    TerraSettingsScaffold(
        title = "Blocked Contacts",
        onBack = onBack
    ) {
        if (blocked.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(48.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "No blocked contacts",
                    color = Ton618Glass.textSecondary(),
                    style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.W300)
                )
            }
        } else {
            TerraSettingsSection("BLOCKED") {
                blocked.forEach { contact ->
                    BlockedContactRow(contact) { viewModel.unblockContact(contact) }
                }
            }
            Text(
                text = "Blocked contacts cannot message or call you.",
                color = Ton618Glass.textMuted(),
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(horizontal = 22.dp, vertical = 8.dp)
            )
        }
    }
}

@Composable
private fun BlockedContactRow(contact: ContactEntity, onUnblock: () -> Unit) {
    val name = contact.displayName?.takeIf { it.isNotBlank() } ?: contact.phoneNumber ?: contact.id
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        TerraAvatar(displayName = name, size = TerraAvatarSize.Small)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = name,
                color = Ton618Glass.textColor(),
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.W300),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        TextButton(onClick = onUnblock) { Text("Unblock") }
    }
}
