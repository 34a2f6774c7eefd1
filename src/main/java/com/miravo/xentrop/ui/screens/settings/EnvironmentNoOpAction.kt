/*
 * Stateless click handler for the environment info row; it does nothing.
 */
package com.miravo.xentrop.ui.screens.settings

internal data object EnvironmentNoOpAction : () -> Unit {
    override fun invoke() {}
}
