/*
 * Returns the input string unchanged, as a pass-through string function.
 */
package com.miravo.xentrop.ui.chatv2.comparison

internal object RichRowIdentity : (String) -> String {
    override fun invoke(text: String): String = text
}
