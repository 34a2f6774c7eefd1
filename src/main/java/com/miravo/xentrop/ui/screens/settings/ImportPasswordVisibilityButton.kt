/*
 * Composable icon button that shows or hides the import password: clicking runs
 * ToggleImportPasswordVisible, and the icon reads the same state, so it flips on the next
 * recomposition.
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

@Composable internal fun ImportPasswordVisibilityButton(importPasswordVisible: MutableState<Boolean>) {
    // remember keeps one toggle instance across recompositions, and it captures the state passed
    // on first composition.
    IconButton(onClick = remember { ToggleImportPasswordVisible(importPasswordVisible) })
    { Icon(if (importPasswordVisible.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility, contentDescription = null, modifier = Modifier.size(size = 20.dp)) }
}
