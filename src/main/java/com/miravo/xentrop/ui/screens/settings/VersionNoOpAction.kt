/*
 * Stateless click handler for the app version row in About; it does nothing.
 */
package com.miravo.xentrop.ui.screens.settings

internal data object VersionNoOpAction : () -> Unit {
    override fun invoke() {}
}
