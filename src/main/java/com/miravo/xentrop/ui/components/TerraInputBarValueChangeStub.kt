/*
 * Ignores the recording flag it receives and does nothing, a no-op callback.
 */
package com.miravo.xentrop.ui.components

internal object TerraInputBarValueChangeStub : (Boolean) -> Unit {
    override fun invoke(recording: Boolean) = Unit
}
