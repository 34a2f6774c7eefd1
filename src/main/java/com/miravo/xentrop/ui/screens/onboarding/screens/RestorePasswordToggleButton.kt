/*
 * Draws the eye icon button that shows or hides a password in a field's trailing slot. The class
 * captures the click callback, the enabled flag and the current visibility. PasswordTogglePill
 * builds a new instance on every composition and invokes it immediately, so the icon and label
 * always follow the state the caller passes in.
 */
package com.miravo.xentrop.ui.screens.onboarding.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class RestorePasswordToggleButton(private val onTogglePasswordVisible: () -> Unit, private val enabled: Boolean, private val passwordVisible: Boolean) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = onTogglePasswordVisible, enabled = enabled) {
            // The icon and label name the action a tap performs: while the password is visible, a
            // tap hides it, so the crossed-out eye and "Hide password" are shown.
            Icon(
                imageVector = if (passwordVisible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                contentDescription = if (passwordVisible) "Hide password" else "Show password",
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.58f)
            )
        }
    }
}

/**
 * Show/hide control for a password field's trailing slot (RestorePasswordToggleButton).
 */
@Composable
internal fun PasswordTogglePill(passwordVisible: Boolean, onToggle: () -> Unit, enabled: Boolean) {
    RestorePasswordToggleButton(onToggle, enabled, passwordVisible)()
}
