package com.miravo.xentrop.ui.components

/**
 * As with the first, negating Int.MIN_VALUE overflows back to Int.MIN_VALUE.
 */
internal object TerraConnectionStatusNegateSecond : (Int) -> Int {
    override fun invoke(value: Int): Int = -value
}
