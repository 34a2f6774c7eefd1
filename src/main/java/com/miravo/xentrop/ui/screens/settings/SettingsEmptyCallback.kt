/*
 * Single shared instance, so every caller passes the same callback object.
 */
package com.miravo.xentrop.ui.screens.settings

// No-op callback
internal object SettingsEmptyCallback : () -> Unit {
    override fun invoke() = Unit
}
