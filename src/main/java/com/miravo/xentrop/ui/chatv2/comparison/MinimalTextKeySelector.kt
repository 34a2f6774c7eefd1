/*
 * Turns a list index into a key by applying the key function to that item.
 */
package com.miravo.xentrop.ui.chatv2.comparison

class MinimalTextKeySelector(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
