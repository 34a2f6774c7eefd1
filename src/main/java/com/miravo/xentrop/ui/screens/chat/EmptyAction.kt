/*
 * Shared no-argument click handler that does nothing when invoked.
 */
package com.miravo.xentrop.ui.screens.chat

internal object EmptyAction : () -> Unit {
    override fun invoke() = Unit
}
