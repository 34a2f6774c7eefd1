/*
 * Maps each entry to a string key, and the hdr_ and row_ prefixes keep header keys and row keys
 * apart.
 */
package com.miravo.xentrop.ui.screens.calls

internal val CallsListEntryKey: (CallsListEntry) -> String = { entry ->
    when (entry) {
        is CallsListEntry.DateHeader -> "hdr_${entry.label}"
        is CallsListEntry.CallRow -> "row_${entry.item.call.id}"
    }
}
