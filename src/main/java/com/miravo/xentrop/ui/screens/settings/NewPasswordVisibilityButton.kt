/*
 * Icon button composable that flips a caller-owned Boolean state on each tap and shows an icon
 * matching its current value.
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun NewPasswordVisibilityButton(vis: MutableState<Boolean>) {
    // Toggling the passed-in state rather than local state lets the caller read the same flag
    // elsewhere.
    IconButton(onClick = { vis.value = !vis.value }) {
        // When the flag is true the crossed-out eye is drawn; no content description is set.
        Icon(
            imageVector = if (vis.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
            contentDescription = null, modifier = Modifier.size(20.dp)
        )
    }
}
