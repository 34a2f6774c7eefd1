/*
 * Turns the database's recent-calls stream into a day-grouped list for the Calls screen. loadCalls
 * collects up to CALL_PAGE_LIMIT calls and resolves their contacts in one batch on the IO
 * dispatcher to choose a display name and avatar. buildGroupedEntries then inserts a date header
 * before each run of same-day rows. The result is published through _uiState, which starts with
 * isLoading true and clears it on the first emission. Each loadCalls call launches another
 * collector in viewModelScope.
 */
package com.miravo.xentrop.ui.screens.calls

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.miravo.xentrop.XentropApp

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest

/**
 * Loads the Calls tab list and groups rows by calendar day.
 */
class CallsListViewModel(application: Application) : AndroidViewModel(application) {

    private val app = XentropApp.getInstance()

    private val _uiState = MutableStateFlow(CallsListUiState())
    val uiState: StateFlow<CallsListUiState> = _uiState.asStateFlow()

    fun loadCalls() {
        viewModelScope.launch {
            // collectLatest cancels mapping still in progress when a newer list arrives, so only
            // the latest emission reaches the state.
            app.database.callDao().getRecentCalls(CALL_PAGE_LIMIT).collectLatest { calls ->
                val items = withContext(Dispatchers.IO) {
                    val contactDao = app.database.contactDao()
                    // Distinct ids keep the lookup small; for calls from contacts 5, 5 and 9 it
                    // queries [5, 9], and an empty list skips the query.
                    val contactsById = calls.map { it.contactId }.distinct().let { ids ->
                        if (ids.isEmpty()) {
                            emptyMap()
                        } else {
                            contactDao.getContactsByIds(ids).associateBy { it.id }
                        }
                    }
                    calls.map { call ->
                        val contact = contactsById[call.contactId]
                        // Blank names count as missing: the trimmed contact name wins, then the
                        // trimmed name stored on the call, then "Unknown".
                        val display = contact?.displayName?.trim()?.takeIf { it.isNotEmpty() }
                            ?: call.contactName?.trim()?.takeIf { it.isNotEmpty() }
                            ?: "Unknown"
                        CallLogListItem(
                            call = call,
                            displayName = display,
                            avatarUrl = contact?.avatarUrl,
                            conversationId = call.conversationId
                        )
                    }
                }
                // Set even when the list is empty, so the screen leaves its loading state.
                _uiState.value = CallsListUiState(
                    entries = buildGroupedEntries(items),
                    isLoading = false
                )
            }
        }
    }

    companion object {
        private const val CALL_PAGE_LIMIT = 200

        /**
         * Formatted in the device's default time zone, so rows group by local calendar date.
         */
        private fun dayKey(ts: Long): String =
            SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(ts))

        private fun startOfDay(cal: Calendar): Long {
            cal.set(Calendar.HOUR_OF_DAY, 0)
            cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)
            return cal.timeInMillis
        }

        fun dayLabelForTimestamp(ts: Long): String {
            val cal = Calendar.getInstance()
            // startOfDay mutates its argument, so the clone leaves cal at the current time for the
            // one-day step back.
            val today = startOfDay(cal.clone() as Calendar)
            cal.add(Calendar.DAY_OF_YEAR, -1)
            val yesterday = startOfDay(cal)
            return when {
                ts >= today -> "Today"
                ts >= yesterday -> "Yesterday"
                else -> SimpleDateFormat("MMMM d, yyyy", Locale.getDefault()).format(Date(ts))
            }
        }

        /** Inserts a header row whenever the day changes between consecutive rows. */
        fun buildGroupedEntries(items: List<CallLogListItem>): List<CallsListEntry> {
            if (items.isEmpty()) return emptyList()
            val out = ArrayList<CallsListEntry>(items.size + 8)
            var currentDayKey: String? = null
            for (item in items) {
                val key = dayKey(item.call.timestamp)
                // Only neighbouring rows are compared, so the same day gets a single header only
                // when input is ordered by time.
                if (key != currentDayKey) {
                    currentDayKey = key
                    out.add(CallsListEntry.DateHeader(dayLabelForTimestamp(item.call.timestamp)))
                }
                out.add(CallsListEntry.CallRow(item))
            }
            return out
        }
    }
}
