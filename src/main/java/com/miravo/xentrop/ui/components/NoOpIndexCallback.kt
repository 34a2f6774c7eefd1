/*
 * A shared index-and-value callback that ignores both arguments and returns.
 */
package com.miravo.xentrop.ui.components

internal object NoOpIndexCallback : (Int, String) -> Unit {
    override fun invoke(index: Int, value: String) = Unit
}
