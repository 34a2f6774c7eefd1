/*
 * Draws one selectable row for each BackupScope entry, in declaration order. The row whose scope
 * equals selectedScope is marked selected, and dividers are placed between rows.
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.miravo.xentrop.service.backup.BackupScope

internal class BackupNowScopeChoicesContent(
    private val selectedScope: BackupScope,
    private val colors: BackupColors,
    private val onScopeChange: (BackupScope) -> Unit
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // These locals shadow the fields of the same names, so the loop below reads the values
        // captured at construction.
        val selectedScope = this@BackupNowScopeChoicesContent.selectedScope
        val colors = this@BackupNowScopeChoicesContent.colors
        val onScopeChange = this@BackupNowScopeChoicesContent.onScopeChange
        for ((index, scope) in BackupScope.entries.withIndex()) {
            BackupScopeChoiceRow(
                scope = scope,
                selected = selectedScope == scope,
                colors = colors,
                onClick = remember(onScopeChange, scope) { ScopeSelectCallback(onScopeChange, scope) }
            )
            // Dividers only go between choices, not after the last one
            if (index != BackupScope.entries.lastIndex) {
                // For example, with three entries, indexes 0 and 1 get a divider and index 2 does
                // not.
                BackupDivider(colors)
            }
        }
    }
}
