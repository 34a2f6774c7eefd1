/*
 * Does nothing when invoked, serving as a no-op action callback.
 */
package com.miravo.xentrop.ui.components

internal object TerraInputBarGlassActionStub : () -> Unit {
    override fun invoke() = Unit
}
