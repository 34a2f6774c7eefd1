/*
 * Draws a footer as one lazy-list item: a 24dp spacer, then a centred row holding a 12dp lock icon
 * and a message from string resources, then a 32dp spacer. Icon and text share the same 30%
 * onSurfaceVariant tint so they read as one muted unit.
 */
package com.miravo.xentrop.ui.screens.newchat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.miravo.xentrop.R

@Composable()
internal fun LazyItemScope.NewChatNetworkFooter() {
    // This 24dp gap above the row and the 32dp spacer after it are sized on their own; changing
    // one does not shift the other.
    Spacer(modifier = Modifier.height(24.dp))
// fillMaxWidth together with Arrangement.Center centres the icon and text across the full width,
// inside the 20dp side insets.
Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
horizontalArrangement = Arrangement.Center,
verticalAlignment = Alignment.CenterVertically) {
    // contentDescription is null, so screen readers treat the lock as decorative and announce only
    // the text.
    Icon(modifier = Modifier.size(12.dp),
    imageVector = Icons.Outlined.Lock,
    contentDescription = null,
    tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(0.3f))
    // Keeps 6dp between the 12dp lock and the text.
    Spacer(modifier = Modifier.width(6.dp))
    // Unlike the hard-coded strings in the other labels, this text comes from
    // R.string.new_chat_network_footer, so it can be localised.
    Text(stringResource(R.string.new_chat_network_footer), color = MaterialTheme.colorScheme.onSurfaceVariant.copy(0.3f), style = MaterialTheme.typography.labelSmall)
}
Spacer(modifier = Modifier.height(32.dp))}
