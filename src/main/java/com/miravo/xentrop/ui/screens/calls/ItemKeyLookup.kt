/*
 * Turns a per-entry key function into a lookup by index over items.
 */
package com.miravo.xentrop.ui.screens.calls

internal class ItemKeyLookup(
    private val key: (CallsListEntry) -> String,
    private val items: List<CallsListEntry>
) : (Int) -> Any {
    /**
     * The index must lie within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
