/*
 * Composable icon button that inverts the caller's resumePasswordVisible flag on each click and
 * draws a 20dp eye icon for its current value.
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
internal fun ResumePasswordVisibilityButton(
    resumePasswordVisible: MutableState<Boolean>
) {
    // Reads and writes the same MutableState, so each click recomposes its readers with the
    // flipped value.
    IconButton(onClick = { resumePasswordVisible.value = !resumePasswordVisible.value }) {
        // Arguments are positional: image vector, null content description, then the size
        // modifier.
        Icon(
            if (resumePasswordVisible.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
            null, Modifier.size(20.dp)
        )
    }
}
