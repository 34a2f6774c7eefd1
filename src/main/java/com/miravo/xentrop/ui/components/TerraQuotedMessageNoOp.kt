/*
 * A singleton callback that does nothing, for places that require a handler.
 */
package com.miravo.xentrop.ui.components

private object TerraQuotedMessageNoOp : () -> Unit {
    override fun invoke() {}
}
