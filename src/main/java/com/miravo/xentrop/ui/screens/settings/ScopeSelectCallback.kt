/*
 * Binds one scope to the change callback, so a row click can report that scope without taking any
 * arguments.
 */
package com.miravo.xentrop.ui.screens.settings

import com.miravo.xentrop.service.backup.BackupScope

internal class ScopeSelectCallback(
    private val onScopeChange: (BackupScope) -> Unit,
    private val scope: BackupScope
) : () -> Unit {

    override fun invoke() {
        onScopeChange(scope)
    }
}
