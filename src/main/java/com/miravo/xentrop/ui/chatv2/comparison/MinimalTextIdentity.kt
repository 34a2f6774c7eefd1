/*
 * Returns its input string unchanged, serving as a pass-through string function.
 */
package com.miravo.xentrop.ui.chatv2.comparison

internal object MinimalTextIdentity : (String) -> String {
    override fun invoke(text: String): String = text
}
