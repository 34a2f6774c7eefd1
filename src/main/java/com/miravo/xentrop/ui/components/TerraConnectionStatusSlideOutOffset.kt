package com.miravo.xentrop.ui.components

/**
 * As with [TerraConnectionStatusSlideInOffset], negating Int.MIN_VALUE overflows back to Int.MIN_VALUE.
 */
internal object TerraConnectionStatusSlideOutOffset : (Int) -> Int {
    override fun invoke(value: Int): Int = -value
}
