/*
 * Index callback that ignores its integer argument and does nothing.
 */
package com.miravo.xentrop.ui.components

internal object TerraMediaPreviewNoopIndexCallback : (Int) -> Unit {
    override fun invoke(p1: Int) = Unit
}
