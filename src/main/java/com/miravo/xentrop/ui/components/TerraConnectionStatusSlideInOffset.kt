/*
 * Negates the given value, so 48 becomes -48, for use as an offset function.
 */
package com.miravo.xentrop.ui.components

internal object TerraConnectionStatusSlideInOffset : (Int) -> Int {
    override fun invoke(value: Int): Int = -value
}
