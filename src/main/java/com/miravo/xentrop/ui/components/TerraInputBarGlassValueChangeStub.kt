/*
 * Ignores the expanded flag it receives and does nothing, a no-op callback.
 */
package com.miravo.xentrop.ui.components

internal object TerraInputBarGlassValueChangeStub : (Boolean) -> Unit {
    override fun invoke(expanded: Boolean) = Unit
}
