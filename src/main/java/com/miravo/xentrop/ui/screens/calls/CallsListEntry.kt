/*
 * Each calls-list entry is either a call row or a date header.
 */
package com.miravo.xentrop.ui.screens.calls

sealed class CallsListEntry {
    data class CallRow(val item: CallLogListItem) : CallsListEntry()
    data class DateHeader(val label: String) : CallsListEntry()
}
