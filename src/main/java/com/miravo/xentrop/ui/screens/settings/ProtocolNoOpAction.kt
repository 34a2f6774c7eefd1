/*
 * Stateless click handler for the protocol row in About; it does nothing.
 */
package com.miravo.xentrop.ui.screens.settings

internal data object ProtocolNoOpAction : () -> Unit {
    override fun invoke() {}
}
