/*
 * Turns a per-entry content-type function into a lookup by index over items.
 */
package com.miravo.xentrop.ui.screens.calls

internal class ItemContentTypeLookup(
    private val contentType: (CallsListEntry) -> Nothing?,
    private val items: List<CallsListEntry>
) : (Int) -> Any? {
    /**
     * Because contentType returns Nothing?, every lookup yields null, and an index outside items
     * throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
