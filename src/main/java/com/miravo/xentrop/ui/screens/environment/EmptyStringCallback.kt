/*
 * Callback for text input that ignores whatever string it receives.
 */
package com.miravo.xentrop.ui.screens.environment

internal object EmptyStringCallback : (String) -> Unit {
    override fun invoke(p1: String) = Unit
}
