/*
 * Applies the key function to the item at a given index.
 */
package com.miravo.xentrop.ui.chatv2.comparison

class RichRowKeySelector(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
