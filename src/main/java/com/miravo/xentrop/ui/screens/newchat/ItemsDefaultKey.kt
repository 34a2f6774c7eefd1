/*
 * Turns a per-item key function into a lookup by list index.
 */
package com.miravo.xentrop.ui.screens.newchat

class ItemsDefaultKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
