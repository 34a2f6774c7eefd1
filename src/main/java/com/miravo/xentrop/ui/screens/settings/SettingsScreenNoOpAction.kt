/*
 * Stateless callback whose invoke does nothing, shared as a single object.
 */
package com.miravo.xentrop.ui.screens.settings

internal data object SettingsScreenNoOpAction : () -> Unit {
    override fun invoke() {}
}
