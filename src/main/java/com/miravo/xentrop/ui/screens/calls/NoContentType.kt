/*
 * Returns null for every entry, which fits ItemContentTypeLookup's contentType parameter.
 */
package com.miravo.xentrop.ui.screens.calls

internal val NoContentType: (CallsListEntry) -> Nothing? = { _ -> null }
