/*
 * Shows a confirmation dialog before an app setting is turned off, with its title and body text
 * taken from the given target.
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
fun ConfirmAppSettingTurnOffDialog(
    target: AppSettingTurnOffTarget?,
    onConfirm: (AppSettingTurnOffTarget) -> Unit,
    onDismiss: () -> Unit
) {
    // A null target means no confirmation is pending, so passing null removes the dialog from
    // composition.
    if (target == null) return
    // Confirm hands the same target back, so one callback serves every target; Cancel and a
    // dismiss request both call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onConfirm(target) }) { Text("Turn off") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text(target.title) },
        text = { Text(target.body) }
    )
}
