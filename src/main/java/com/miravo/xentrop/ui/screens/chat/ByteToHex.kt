/*
 * Renders one byte as two lowercase hex digits, so 10 gives 0a.
 */
package com.miravo.xentrop.ui.screens.chat

internal object ByteToHex : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02x".format(b)
}
