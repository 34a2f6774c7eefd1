/*
 * Accepts any value and always returns null, typed as Nothing? so it fits nullable results.
 */
package com.miravo.xentrop.ui.chatv2.comparison

object NoKeySelector : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
