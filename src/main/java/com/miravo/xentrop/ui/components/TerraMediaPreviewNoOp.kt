/*
 * Index callback that ignores its argument, for slots that require a handler.
 */
package com.miravo.xentrop.ui.components

internal object TerraMediaPreviewNoOp : (Int) -> Unit {
    override fun invoke(value: Int) = Unit
}
