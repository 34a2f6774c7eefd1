/*
 * Composable icon button toggling a password's visibility, like ImportPasswordVisibilityButton but
 * with an inline lambda instead of a toggle class.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable internal fun PasswordVisibilityButton(passwordVisible: MutableState<Boolean>) {
    // The remembered lambda flips the state; the icon shows VisibilityOff while the password is
    // visible and Visibility while it is hidden.
    IconButton(onClick = remember { { passwordVisible.value = !passwordVisible.value } })
    { Icon(if (passwordVisible.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility, contentDescription = null, modifier = Modifier.size(size = 20.dp)) }
}
